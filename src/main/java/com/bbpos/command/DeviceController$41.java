/*
 * Runnable that, when run, passes the captured toAccept flag to setAccept on the listener
 * DeviceController.getListener returns for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$41 implements Runnable {

	DeviceController$41(DeviceController controller, boolean toAccept) {
		this.controller = controller;
		this.toAccept = toAccept;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setAccept(toAccept);
	}

	private DeviceController controller;
	private final boolean toAccept;
}
