package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$66 implements Runnable {

	DeviceController$66(DeviceController controller) {
	}

	/**
	 * Running this task does nothing, and the controller argument is not stored.
	 */
	@Override
	public final void run() {
	}
}
