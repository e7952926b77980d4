/*
 * Sends the terminal time as a TERMINAL_TIME command, or passes the raw string to the legacy
 * controller's sendTerminalTime. The string must be 12 decimal digits. Each pair becomes one byte,
 * and the six bytes are hex-encoded under DF04 and sent with a fresh retry count.
 */
package com.bbpos.command;

final class CommandController$14 implements Runnable {
	private final String terminalTime;
	
	CommandController$14(CommandController controller, String terminalTime)
	{
		super();
		this.terminalTime = terminalTime;
	}

	@Override
	public final void run()
	{
		if (CommandController.getCommLink() == null) {
			CommandController.getController().onError(DeviceController.Error.COMM_LINK_UNINITIALIZED);
			return;
		}
		if (!CommandController.getController().isDeviceReady()) {
			CommandController.getController().onDeviceNotReady();
			return;
		}
		
		if (CommandController.getCommLink().getConnectionMode() == DeviceController.ConnectionMode.AUDIO && !CommandController.getCommLink().awake && DeviceController.legacyController == null) {
			CommandController.getCommLink().wakeUp();
			if (!CommandController.getCommLink().awake && DeviceController.legacyController == null) {
				return;
			}
		}
		
		if (DeviceController.legacyController != null) {
			DeviceController.legacyController.sendTerminalTime(terminalTime);
			return;
		}
		// The length check runs only on the native path; the legacy controller gets the string
		// unchecked.
		if (terminalTime.length() != 12) {
			CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
			return;
		}

		// Each pair of decimal digits becomes one byte
		byte[] timeBytes;
		try {
			timeBytes = new byte[this.terminalTime.length() / 2];
			for (int i = 0; i < this.terminalTime.length() - 1; i += 2) {
				// For "123456789012" the bytes are 0C 22 38 4E 5A 0C.
				timeBytes[(i / 2)] = (byte)Integer.parseInt(this.terminalTime.substring(i, i + 2));
			}
		} catch (Exception ex) {
			CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
			return;
		}

		String time = CodecUtil.toHex(timeBytes);
		// Six bytes give 12 hex characters, so the length under DF04 is always 6.
		String payload = "DF04" + CodecUtil.encodeLength(time.length()/2) + time;

		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.TERMINAL_TIME, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}

}
