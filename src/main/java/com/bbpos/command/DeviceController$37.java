/*
 * Runnable that, when run, passes the captured aidList array to setAppIds on the listener
 * DeviceController.getListener returns.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$37 implements Runnable {

	DeviceController$37(DeviceController controller, String[] aidList) {
		this.controller = controller;
		this.aidList = aidList;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setAppIds(aidList);
	}

	private DeviceController controller;
	private final String[] aidList;
}
