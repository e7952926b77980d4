/*
 * Runnable that, when run, hands the captured list named appsToRemove to setSupportedApps on the
 * controller's listener. The raw List is passed as is to a parameter typed List<String>, so its
 * element types are not checked here.
 */
package com.bbpos.command;

import java.util.List;

/*SourceFile: DeviceController.java*/ final class DeviceController$17 implements Runnable {

	DeviceController$17(DeviceController controller, List appsToRemove, boolean resetAid) {
		this.controller = controller;
		this.appsToRemove = appsToRemove;
		this.resetAid = resetAid;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setSupportedApps(appsToRemove);
	}

	private DeviceController controller;
	private final List appsToRemove;
	private final boolean resetAid;
}
