/*
 * Runnable that, when run, passes the captured message string to showError on the listener
 * DeviceController.getListener returns.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$59 implements Runnable {

	DeviceController$59(DeviceController controller, String message) {
		this.controller = controller;
		this.message = message;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).showError(message);
	}

	private DeviceController controller;
	private final String message;
}
