/*
 * Runnable that, when run, passes the captured autoDetect flag to setAutoDetect on the listener
 * returned by DeviceController.getListener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$33 implements Runnable {

	DeviceController$33(DeviceController controller, boolean autoDetect) {
		this.controller = controller;
		this.autoDetect = autoDetect;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setAutoDetect(autoDetect);
	}

	private DeviceController controller;
	private final boolean autoDetect;
}
