/*
 * Runnable that, when run, passes the captured value string to sendAck on the listener
 * DeviceController.getListener returns for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$54 implements Runnable {

	DeviceController$54(DeviceController controller, String value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).sendAck(value);
	}

	private DeviceController controller;
	private final String value;
}
