/*
 * Runnable holding a controller and a Reason value; when run it only looks up the controller's
 * listener through DeviceController.getListener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$57 implements Runnable {

	DeviceController$57(DeviceController controller, Reason reason) {
		this.controller = controller;
		this.reason = reason;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final Reason reason;
}
