/*
 * Runnable with the same fields as DeviceController$44, a controller and a configData table; when
 * run it only looks up the controller's listener.
 */
package com.bbpos.command;

import java.util.Hashtable;

/*SourceFile: DeviceController.java*/ final class DeviceController$45 implements Runnable {

	DeviceController$45(DeviceController controller, Hashtable configData) {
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
