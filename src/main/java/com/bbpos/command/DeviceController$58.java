/*
 * Runnable that, when run, hands the captured table to setData on the controller's listener; the
 * raw Hashtable meets a parameter keyed by Integer, not String.
 */
package com.bbpos.command;

import java.util.Hashtable;

/*SourceFile: DeviceController.java*/ final class DeviceController$58 implements Runnable {

	DeviceController$58(DeviceController controller, Hashtable data) {
		this.controller = controller;
		this.data = data;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setData(data);
	}

	private DeviceController controller;
	private final Hashtable data;
}
