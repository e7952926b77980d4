/*
 * Runnable that, when run, calls startPolling on the listener DeviceController.getListener returns
 * for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$3 implements Runnable {

	DeviceController$3(DeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).startPolling();
	}

	private DeviceController controller;
}
