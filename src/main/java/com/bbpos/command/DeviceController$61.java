/*
 * Runnable that, when run, passes the captured BatteryLevel, LOW or CRITICALLY_LOW, to
 * onBatteryLow on the controller's listener.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$61 implements Runnable {

	DeviceController$61(DeviceController controller, BatteryLevel batteryLevel) {
		this.controller = controller;
		this.batteryLevel = batteryLevel;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).onBatteryLow(batteryLevel);
	}

	private DeviceController controller;
	private final BatteryLevel batteryLevel;
}
