/*
 * Runnable holding a controller and a CardMode value; when run it only looks up the controller's
 * listener through DeviceController.getListener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$27 implements Runnable {

	DeviceController$27(DeviceController controller, CardMode cardInputMode) {
		this.controller = controller;
		this.cardInputMode = cardInputMode;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final CardMode cardInputMode;
}
