/*
 * Runnable that, when run, passes the captured enablePrompt flag and newPrompt text, in that
 * order, to setPrompt on the listener DeviceController.getListener returns for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$35 implements Runnable {

	DeviceController$35(DeviceController controller, boolean enablePrompt, String newPrompt) {
		this.controller = controller;
		this.enablePrompt = enablePrompt;
		this.newPrompt = newPrompt;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setPrompt(enablePrompt, newPrompt);
	}

	private DeviceController controller;
	private final boolean enablePrompt;
	private final String newPrompt;
}
