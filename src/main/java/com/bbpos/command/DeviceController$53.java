/*
 * Runnable holding a controller, a Reason and a message string; when run it only looks up the
 * controller's listener through DeviceController.getListener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$53 implements Runnable {

	DeviceController$53(DeviceController controller, Reason reason, String msg) {
		this.controller = controller;
		this.reason = reason;
		this.msg = msg;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final Reason reason;
	private final String msg;
}
