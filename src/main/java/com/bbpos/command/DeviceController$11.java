/*
 * Runnable that, when run, passes the DeviceConfig captured at construction to setConfig on the
 * listener DeviceController.getListener returns.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$11 implements Runnable {

	DeviceController$11(DeviceController controller, DeviceConfig config) {
		this.controller = controller;
		this.config = config;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setConfig(config);
	}

	private DeviceController controller;
	private final DeviceConfig config;
}
