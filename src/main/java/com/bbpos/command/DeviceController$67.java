/*
 * Runnable whose constructor ignores its controller argument and whose run does nothing.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$67 implements Runnable {

	DeviceController$67(DeviceController controller) {
	}

	@Override
	public final void run() {
	}
}
