/*
 * Runnable that, when run, calls powerOff on the listener DeviceController.getListener returns for
 * the controller passed to its constructor.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$15 implements Runnable {

	DeviceController$15(DeviceController controller, InputCode inputCode) {
		this.controller = controller;
		this.inputCode = inputCode;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).powerOff();
	}

	private DeviceController controller;
	private final InputCode inputCode;
}
