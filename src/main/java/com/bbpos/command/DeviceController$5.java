/*
 * Runnable that, when run, passes the CardInputMode captured at construction to setCardInputMode
 * on the listener DeviceController.getListener returns for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$5 implements Runnable {

	DeviceController$5(DeviceController controller, CardInputMode cardInputMode) {
		this.controller = controller;
		this.cardInputMode = cardInputMode;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setCardInputMode(cardInputMode);
	}

	private DeviceController controller;
	private final CardInputMode cardInputMode;
}
