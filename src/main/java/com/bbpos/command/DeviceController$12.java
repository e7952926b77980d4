/*
 * Runnable that, when run, passes the int timeoutSec captured at construction to setTimeoutSeconds
 * on the controller's listener, unchanged and unchecked.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$12 implements Runnable {

	DeviceController$12(DeviceController controller, int timeoutSec) {
		this.controller = controller;
		this.timeoutSec = timeoutSec;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setTimeoutSeconds(timeoutSec);
	}

	private DeviceController controller;
	private final int timeoutSec;
}
