/*
 * Runnable holding a controller, a forCTLS flag and a table named revocList; when run it only
 * looks up the controller's listener through DeviceController.getListener.
 */
package com.bbpos.command;

import java.util.Hashtable;

/*SourceFile: DeviceController.java*/ final class DeviceController$51 implements Runnable {

	DeviceController$51(DeviceController controller, boolean forCTLS, Hashtable revocList) {
		this.controller = controller;
		this.forCTLS = forCTLS;
		this.revocList = revocList;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final boolean forCTLS;
	private final Hashtable revocList;
}
