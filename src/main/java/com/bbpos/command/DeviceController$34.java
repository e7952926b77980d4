/*
 * Runnable that, when run, passes the captured autoSelect flag and terminal string, in that order,
 * to setTerminalOption on the listener DeviceController.getListener returns.
 */
package com.bbpos.command;

/*SourceFile: DeviceController.java*/ final class DeviceController$34 implements Runnable {

	DeviceController$34(DeviceController controller, boolean autoSelect, String terminal) {
		this.controller = controller;
		this.autoSelect = autoSelect;
		this.terminal = terminal;
	}

	@Override
	public final void run() {
		DeviceController.getListener(controller).setTerminalOption(autoSelect,terminal);
	}

	private DeviceController controller;
	private final boolean autoSelect;
	private final String terminal;
}
