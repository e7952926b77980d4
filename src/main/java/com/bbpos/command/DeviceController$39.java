/*
 * Runnable holding a controller and a table named capks; when run it only looks up the
 * controller's listener through DeviceController.getListener.
 */
package com.bbpos.command;

import java.util.Hashtable;

/*SourceFile: DeviceController.java*/ final class DeviceController$39 implements Runnable {

	DeviceController$39(DeviceController controller, Hashtable capks) {
		this.controller = controller;
		this.capks = capks;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final Hashtable capks;
}
