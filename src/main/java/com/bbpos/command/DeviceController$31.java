/*
 * Runnable that, when run, hands the captured parameter table to setEmvParams on the listener
 * DeviceController.getListener returns for the controller.
 */
package com.bbpos.command;

import java.util.Hashtable;

/*SourceFile: DeviceController.java*/ final class DeviceController$31 implements Runnable {

	DeviceController$31(DeviceController controller, Hashtable paramsToUse) {
		this.controller = controller;
		this.paramsToUse = paramsToUse;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setEmvParams(paramsToUse);
	}

	private DeviceController controller;
	private final Hashtable paramsToUse;
}
