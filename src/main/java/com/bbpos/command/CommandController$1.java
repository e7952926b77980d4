/*
 * Sends an ENCRYPT_DATA command carrying a hex string, or passes the string to the legacy
 * controller when one is set. After the comm link, readiness and audio wake-up checks, non-hex
 * input is rejected. The payload is built from the connection-mode value under tag DF39 and the
 * data under DF1E. The retry count is reset and the command stored as CommandController's current
 * command before the link sends it.
 */
package com.bbpos.command;

final class CommandController$1 implements Runnable {
	private final String data;
	
	CommandController$1(CommandController controller, String data)
	{
		super();
		this.data = data;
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
			DeviceController.legacyController.encryptData(data);
			return;
		}
		
		if (!CodecUtil.isHex(data)) {
			CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
			return;
		}
		
		// DF1E is added bare here; the next line completes it with the length and the data.
		String payload = CodecUtil.encodeTlv(CommLink.commModeCodes.get(CommandController.getCommLink().getConnectionMode()), "DF39") + "DF1E";
		// The length counts bytes, which is half the hex characters: "A1B2C3" gives 3.
		payload = payload + CodecUtil.encodeLength(data.length()/2) + data;
		
		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.ENCRYPT_DATA, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}

}
