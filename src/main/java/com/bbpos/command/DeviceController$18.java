/*
 * Runnable that, when run, calls startAuthentication on the listener DeviceController.getListener
 * returns for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$18 implements Runnable {

	DeviceController$18(DeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).startAuthentication();
	}

	private DeviceController controller;
}
