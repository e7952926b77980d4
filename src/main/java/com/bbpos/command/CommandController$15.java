/*
 * Checks the comm link and device readiness, tries one audio wake-up, then either hands the
 * boolean to the legacy controller or encodes it as a one-byte DE payload and sends it as the new
 * current command.
 */
package com.bbpos.command;

/**
 * Sends the ID verification answer. It uses the same one-byte "DE" layout as the final
 * confirmation, under a different command code.
 */
final class CommandController$15 implements Runnable {
	private final boolean verified;
	
	CommandController$15(CommandController controller, boolean verified)
	{
		super();
		this.verified = verified;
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
		
		// In audio mode one wake-up is tried. If the link stays asleep, the answer is dropped with
		// no error callback.
		if (CommandController.getCommLink().getConnectionMode() == DeviceController.ConnectionMode.AUDIO && !CommandController.getCommLink().awake && DeviceController.legacyController == null) {
			CommandController.getCommLink().wakeUp();
			if (!CommandController.getCommLink().awake && DeviceController.legacyController == null) {
				return;
			}
		}
		
		if (DeviceController.legacyController != null) {
			// The legacy controller gets the boolean itself, not the encoded byte.
			DeviceController.legacyController.sendVerifyIDResult(verified);
			return;
		}
		
		// "00" when verified, "01" otherwise, so the length field always encodes 1.
		String result = this.verified ? "00" : "01";
		String payload = "DE" + CodecUtil.encodeLength(result.length()/2) + result;
		
		// The retry count restarts at zero for each new current command, before it is sent.
		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.VERIFY_ID_RESULT, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}

}
