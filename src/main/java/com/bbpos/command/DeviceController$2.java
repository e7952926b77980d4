/*
 * Runnable bound to a controller; when run it only looks up that controller's listener through
 * DeviceController.getListener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$2 implements Runnable {

	DeviceController$2(DeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
}
