/*
 * Runnable that, when run, passes the captured EventType and event data string, in that order, to
 * onEvent on the listener DeviceController.getListener returns for the controller.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$48 implements Runnable {

	DeviceController$48(DeviceController controller, EventType eventType, String eventData) {
		this.controller = controller;
		this.eventType = eventType;
		this.eventData = eventData;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).onEvent(eventType, eventData);
	}

	private DeviceController controller;
	private final EventType eventType;
	private final String eventData;
}
