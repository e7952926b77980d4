/*
 * Runnable that, when run, calls finishTransaction on the listener DeviceController.getListener
 * returns for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$70 implements Runnable {

	DeviceController$70(DeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).finishTransaction();
	}

	private DeviceController controller;
}
