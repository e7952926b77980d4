/*
 * Runnable holding a controller and a configData table; when run it only looks up the controller's
 * listener through DeviceController.getListener.
 */
package com.bbpos.command;

import java.util.Hashtable;

/*SourceFile: DeviceController.java*/ final class DeviceController$44 implements Runnable {

	DeviceController$44(DeviceController controller, Hashtable configData) {
		this.controller = controller;
		this.configData = configData;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final Hashtable configData;
}
