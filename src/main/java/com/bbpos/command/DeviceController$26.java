/*
 * Runnable that, when run, passes the captured on flag to setDebugMode on the listener
 * DeviceController.getListener returns.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$26 implements Runnable {

	DeviceController$26(DeviceController controller, boolean on) {
		this.controller = controller;
		this.on = on;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setDebugMode(on);
	}

	private DeviceController controller;
	private final boolean on;
}
