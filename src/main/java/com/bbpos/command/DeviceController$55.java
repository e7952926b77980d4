/*
 * Runnable that, when run, passes the captured Status to onStatusChanged on the listener
 * DeviceController.getListener returns for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$55 implements Runnable {

	DeviceController$55(DeviceController controller, Status newStatus) {
		this.controller = controller;
		this.newStatus = newStatus;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).onStatusChanged(newStatus);
	}

	private DeviceController controller;
	private final Status newStatus;
}
