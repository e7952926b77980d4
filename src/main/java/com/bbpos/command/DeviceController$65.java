/*
 * Runnable that, when run, passes the captured PinInfo to onPinEntered on the listener
 * DeviceController.getListener returns for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$65 implements Runnable {

	DeviceController$65(DeviceController controller, PinInfo pinInfo) {
		this.controller = controller;
		this.pinInfo = pinInfo;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).onPinEntered(pinInfo);
	}

	private DeviceController controller;
	private final PinInfo pinInfo;
}
