/*
 * Runnable holding a controller and a forCTLS flag; when run it only looks up the controller's
 * listener through DeviceController.getListener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$56 implements Runnable {

	DeviceController$56(DeviceController controller, boolean forCTLS) {
		this.controller = controller;
		this.forCTLS = forCTLS;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final boolean forCTLS;
}
