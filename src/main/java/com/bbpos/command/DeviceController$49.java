/*
 * Runnable that, when run, passes the captured DataType and parsed table to onDataReceived on the
 * controller's listener; the raw table meets a Hashtable<String, String> parameter unchecked.
 */
package com.bbpos.command;

import java.util.Hashtable;

/*SourceFile: DeviceController.java*/ final class DeviceController$49 implements Runnable {

	DeviceController$49(DeviceController controller, DataType dataType, Hashtable parsedData) {
		this.controller = controller;
		this.dataType = dataType;
		this.parsedData = parsedData;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).onDataReceived(dataType, parsedData);
	}

	private DeviceController controller;
	private final DataType dataType;
	private final Hashtable parsedData;
}
