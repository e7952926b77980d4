/*
 * Runnable that, when run, passes the captured pinKey string to setPin on the listener
 * DeviceController.getListener returns.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$25 implements Runnable {

	DeviceController$25(DeviceController controller, String pinKey) {
		this.controller = controller;
		this.pinKey = pinKey;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setPin(pinKey);
	}

	private DeviceController controller;
	private final String pinKey;
}
