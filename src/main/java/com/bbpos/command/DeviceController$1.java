/*
 * Runnable that prepares the shared static EmvSwipeController for audio use. It gets the instance
 * for the controller's context with the given callback, starts audio with the captured buffer and
 * turns on device-change detection.
 */
package com.bbpos.command;

import com.bbpos.emvswipe.EmvSwipeController;

/*SourceFile: DeviceController.java*/ final class DeviceController$1 implements Runnable {

	DeviceController$1(DeviceController controller, EmvSwipeCallback listener, byte[] buffer) {
		this.controller = controller;
		this.listener = listener;
		this.buffer = buffer;
	}

	@Override
	public final void run() {
		// Stored in the static field before use, so the steps below and any other reader of that
		// field see this instance.
		DeviceController.emvSwipeController = EmvSwipeController.getInstance(DeviceController.getContext(controller), listener);
		DeviceController.emvSwipeController.startAudio(buffer);
		DeviceController.emvSwipeController.setDetectDeviceChange(true);
		// setAutoConfig is skipped when Settings.autoConfig equals the empty string; the field
		// must be non-null because equals is called on it.
		if (!Settings.autoConfig.equals("")) {
			DeviceController.emvSwipeController.setAutoConfig(Settings.autoConfig);
		}
	}

	private DeviceController controller;
	private final EmvSwipeCallback listener;
	private final byte[] buffer;
}
