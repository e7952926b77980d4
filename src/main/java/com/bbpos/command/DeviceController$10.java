/*
 * Runnable that starts a Bluetooth connection to a WisePad reader according to the controller's
 * connection type; for any other type run returns and does nothing. Each branch first stores the
 * WisePadController from getInstance, built with a WisePadCallback around the controller, in the
 * static field.
 */
package com.bbpos.command;

import com.bbpos.wisepad.WisePadController;

/*SourceFile: DeviceController.java*/ final class DeviceController$10 implements Runnable {

	DeviceController$10(DeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		// Classic Bluetooth needs no target, and connectBTv2 receives two null arguments.
		if (controller.getConnectionType() == ConnectionType.BLUETOOTH_2) {
			WisePadController wisePad = DeviceController.wisePadController = WisePadController.getInstance(DeviceController.getContext(controller), new WisePadCallback(controller));
			// the connector is queried here, but its result is not used
			DeviceController.getConnector(controller);
			DeviceController.getConnector(controller);
			wisePad.connectBTv2(null, null);
			return;
		}
		if (controller.getConnectionType() == ConnectionType.BLUETOOTH_4) {
			// The static field is replaced before the target check, so it changes even when run
			// then returns without connecting.
			DeviceController.wisePadController = WisePadController.getInstance(DeviceController.getContext(controller), new WisePadCallback(controller));
			ConnectionTarget target = DeviceController.getConnector(controller).getTarget();
			// A null target from the controller's connector ends run with no connection attempt.
			if (target == null) {
				return;
			}
			// Read back from the static field, which holds the instance stored just above.
			WisePadController wisePad = DeviceController.wisePadController;
			DeviceController.getConnector(controller);
			DeviceController.getConnector(controller);
			wisePad.connectBTv4(null, null, target, null);
		}
	}

	private DeviceController controller;
}
