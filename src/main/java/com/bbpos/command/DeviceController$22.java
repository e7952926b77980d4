/*
 * Runnable that, when run, hands the captured tag Hashtable to setTags on the controller's
 * listener; the raw table meets a Hashtable<String, String> parameter.
 */
package com.bbpos.command;

import java.util.Hashtable;

/*SourceFile: DeviceController.java*/ final class DeviceController$22 implements Runnable {

	DeviceController$22(DeviceController controller, Hashtable tags) {
		this.controller = controller;
		this.tags = tags;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setTags(tags);
	}

	private DeviceController controller;
	private final Hashtable tags;
}
