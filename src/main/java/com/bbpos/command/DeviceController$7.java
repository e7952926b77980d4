/*
 * Runnable bound to a controller; when run it only looks up that controller's listener through
 * DeviceController.getListener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$7 implements Runnable {

	DeviceController$7(DeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
}
