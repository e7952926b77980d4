/*
 * Runnable that, when run, hands the captured message string to displayMessage on the listener
 * DeviceController.getListener returns.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$36 implements Runnable {

	DeviceController$36(DeviceController controller, String message) {
		this.controller = controller;
		this.message = message;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).displayMessage(message);
	}

	private DeviceController controller;
	private final String message;
}
