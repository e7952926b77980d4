/*
 * Runnable holding a controller, a forCTLS flag and a table named capks; when run it only looks up
 * the controller's listener through DeviceController.getListener.
 */
package com.bbpos.command;

import java.util.Hashtable;

/*SourceFile: DeviceController.java*/ final class DeviceController$42 implements Runnable {

	DeviceController$42(DeviceController controller, boolean forCTLS, Hashtable capks) {
		this.controller = controller;
		this.forCTLS = forCTLS;
		this.capks = capks;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final boolean forCTLS;
	private final Hashtable capks;
}
