/*
 * Runnable that, when run, hands the captured message string to displayText on the listener
 * DeviceController.getListener returns.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$47 implements Runnable {

	DeviceController$47(DeviceController controller, String message) {
		this.controller = controller;
		this.message = message;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).displayText(message);
	}

	private DeviceController controller;
	private final String message;
}
