/*
 * Runnable that, when run, calls waitForCard on the listener DeviceController.getListener returns
 * for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$9 implements Runnable {

	DeviceController$9(DeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).waitForCard();
	}

	private DeviceController controller;
}
