/*
 * Runnable that, when run, passes the captured aidsToSet array to setSupportedAids on the listener
 * DeviceController.getListener returns.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$40 implements Runnable {

	DeviceController$40(DeviceController controller, String[] aidsToSet) {
		this.controller = controller;
		this.aidsToSet = aidsToSet;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setSupportedAids(aidsToSet);
	}

	private DeviceController controller;
	private final String[] aidsToSet;
}
