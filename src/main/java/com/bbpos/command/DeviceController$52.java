/*
 * Runnable holding a controller and a State value; when run it only looks up the controller's
 * listener through DeviceController.getListener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$52 implements Runnable {

	DeviceController$52(DeviceController controller, State state) {
		this.controller = controller;
		this.state = state;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final State state;
}
