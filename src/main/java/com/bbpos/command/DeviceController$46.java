/*
 * Runnable that, when run, reports the captured CardReadResult and error message, in that order,
 * to onCardError on the listener DeviceController.getListener returns for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$46 implements Runnable {

	DeviceController$46(DeviceController controller, CardReadResult result, String errorMessage) {
		this.controller = controller;
		this.result = result;
		this.errorMessage = errorMessage;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).onCardError(result, errorMessage);
	}

	private DeviceController controller;
	private final CardReadResult result;
	private final String errorMessage;
}
