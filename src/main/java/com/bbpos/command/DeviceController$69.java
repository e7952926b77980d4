/*
 * Runnable holding a controller, an Option, a Result and a message string; when run it only looks
 * up the controller's listener through DeviceController.getListener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$69 implements Runnable {

	DeviceController$69(DeviceController controller, Option option, Result result, String msg) {
		this.controller = controller;
		this.option = option;
		this.result = result;
		this.msg = msg;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final Option option;
	private final Result result;
	private final String msg;
}
