/*
 * Runnable that, when run, calls stopAuthentication on the listener DeviceController.getListener
 * returns for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$19 implements Runnable {

	DeviceController$19(DeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).stopAuthentication();
	}

	private DeviceController controller;
}
