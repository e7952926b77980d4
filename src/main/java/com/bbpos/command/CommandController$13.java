/*
 * Passes the online processing result, a hex string, to the device as an ONLINE_PROCESS_RESULT
 * command. When a legacy controller is set it goes through sendOnlineProcessResult instead, and
 * null is passed on unchanged. The usual link, readiness and wake-up checks come first.
 */
package com.bbpos.command;

final class CommandController$13 implements Runnable {
	private final String onlineResult;

	CommandController$13(CommandController controller, String onlineResult)
	{
		super();
		this.onlineResult = onlineResult;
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
			DeviceController.legacyController.sendOnlineProcessResult(this.onlineResult);
			return;
		}

		// Null is sent as an empty value: "" skips the hex check and gives DF3B with length 0.
		String result = this.onlineResult == null ? "" : this.onlineResult;
		// Any other non-hex text is rejected with INPUT_INVALID before anything is sent.
		if (!result.equals("") && !CodecUtil.isHex(result)) {
			CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
			return;
		}
		String payload = "DF3B" + CodecUtil.encodeLength(result.length()/2) + result;

		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.ONLINE_PROCESS_RESULT, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}

}
