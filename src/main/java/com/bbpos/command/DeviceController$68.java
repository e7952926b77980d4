/*
 * Runnable holding a controller, an Option and a response string; when run it only looks up the
 * controller's listener through DeviceController.getListener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$68 implements Runnable {

	DeviceController$68(DeviceController controller, Option option, String response) {
		this.controller = controller;
		this.option = option;
		this.response = response;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final Option option;
	private final String response;
}
