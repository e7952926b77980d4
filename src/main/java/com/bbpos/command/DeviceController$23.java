/*
 * Runnable that, when run, passes the captured enabled flag to setEnabled on the listener
 * DeviceController.getListener returns for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$23 implements Runnable {

	DeviceController$23(DeviceController controller, boolean enabled) {
		this.controller = controller;
		this.enabled = enabled;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setEnabled(enabled);
	}

	private DeviceController controller;
	private final boolean enabled;
}
