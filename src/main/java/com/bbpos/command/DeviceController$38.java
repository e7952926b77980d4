/*
 * Runnable holding a controller and a data string; when run it only looks up the controller's
 * listener through DeviceController.getListener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$38 implements Runnable {

	DeviceController$38(DeviceController controller, String data) {
		this.controller = controller;
		this.data = data;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final String data;
}
