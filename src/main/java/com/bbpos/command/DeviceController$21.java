/*
 * Runnable holding a controller and a list named appsToSet; when run it only looks up the
 * controller's listener through DeviceController.getListener.
 */
package com.bbpos.command;

import java.util.List;

/*SourceFile: DeviceController.java*/ final class DeviceController$21 implements Runnable {

	DeviceController$21(DeviceController controller, List appsToSet) {
		this.controller = controller;
		this.appsToSet = appsToSet;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final List appsToSet;
}
