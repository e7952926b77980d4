/*
 * Runnable holding a controller, an enabled flag and a tag table; when run it only looks up the
 * controller's listener through DeviceController.getListener.
 */
package com.bbpos.command;

import java.util.Hashtable;

/*SourceFile: DeviceController.java*/ final class DeviceController$24 implements Runnable {

	DeviceController$24(DeviceController controller, boolean enabled, Hashtable tags) {
		this.controller = controller;
		this.enabled = enabled;
		this.tags = tags;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final boolean enabled;
	private final Hashtable tags;
}
