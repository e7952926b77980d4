/*
 * Runnable that, when run, calls cancelOperation on the listener DeviceController.getListener
 * returns for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$43 implements Runnable {

	DeviceController$43(DeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).cancelOperation();
	}

	private DeviceController controller;
}
