/*
 * Runnable that, when run, calls disconnect on the listener DeviceController.getListener returns
 * for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$32 implements Runnable {

	DeviceController$32(DeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).disconnect();
	}

	private DeviceController controller;
}
