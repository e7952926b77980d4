/*
 * Runnable that, when run, passes the captured name string to setDeviceName on the listener
 * returned by DeviceController.getListener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$20 implements Runnable {

	DeviceController$20(DeviceController controller, String name) {
		this.controller = controller;
		this.name = name;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setDeviceName(name);
	}

	private DeviceController controller;
	private final String name;
}
