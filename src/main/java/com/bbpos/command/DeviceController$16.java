/*
 * Runnable holding a controller, a key-in wait time and an AID-check flag; when run it only looks
 * up the controller's listener through DeviceController.getListener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$16 implements Runnable {

	DeviceController$16(DeviceController controller, int timeWaitKeyIn, boolean toCheckAids) {
		this.controller = controller;
		this.timeWaitKeyIn = timeWaitKeyIn;
		this.toCheckAids = toCheckAids;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller);
	}

	private DeviceController controller;
	private final int timeWaitKeyIn;
	private final boolean toCheckAids;
}
