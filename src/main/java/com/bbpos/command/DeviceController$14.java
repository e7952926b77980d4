/*
 * Runnable that, when run, sends the captured command string, unchanged and with no null check, to
 * the controller's listener through sendCommand.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$14 implements Runnable {

	DeviceController$14(DeviceController controller, String command) {
		this.controller = controller;
		this.command = command;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).sendCommand(command);
	}

	private DeviceController controller;
	private final String command;
}
