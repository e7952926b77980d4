/*
 * Runnable holding a controller and a prompt string; when run it only looks up the controller's
 * listener through DeviceController.getListener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$29 implements Runnable {

	DeviceController$29(DeviceController controller, String prompt) {
		this.controller = controller;
		this.prompt = prompt;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final String prompt;
}
