/*
 * Runnable that, when run, delivers the captured CardReadResult and tag table together to
 * handleCardResult on the controller's listener, in that argument order, with no null check on
 * either.
 */
package com.bbpos.command;

import java.util.Hashtable;

/*SourceFile: DeviceController.java*/ final class DeviceController$30 implements Runnable {

	DeviceController$30(DeviceController controller, CardReadResult result, Hashtable tags) {
		this.controller = controller;
		this.result = result;
		this.tags = tags;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).handleCardResult(result, tags);
	}

	private DeviceController controller;
	private final CardReadResult result;
	private final Hashtable tags;
}
