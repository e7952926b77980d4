/*
 * Runnable that, when run, calls requestDeviceInfo on the listener DeviceController.getListener
 * returns for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$13 implements Runnable {

	DeviceController$13(DeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).requestDeviceInfo();
	}

	private DeviceController controller;
}
