/*
 * Runnable that, when run, calls stopPolling on the listener DeviceController.getListener returns
 * for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$4 implements Runnable {

	DeviceController$4(DeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).stopPolling();
	}

	private DeviceController controller;
}
