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
		
		if (CommandController.getCommLink().getConnectionMode() == DeviceController.ConnectionMode.AUDIO && !CommandController.getCommLink().awake && DeviceController.legacyController == null) {
			CommandController.getCommLink().wakeUp();
			if (!CommandController.getCommLink().awake && DeviceController.legacyController == null) {
				return;
			}
		}
		
		if (DeviceController.legacyController != null) {
			DeviceController.legacyController.sendVerifyIDResult(verified);
			return;
		}
		
		String s00 = "";
		// "00" when verified, "01" otherwise, so the length field always encodes 1.
		String s01 = this.verified ? "00" : "01";
		String s02 = s00 + "DE";
		String s03 = CodecUtil.encodeLength(s01.length()/2);
		String s04 = s02 + s03;
		String s05 = s01;
		String s06 = s04 + s05;
		
		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.VERIFY_ID_RESULT, (byte)0, (byte)0, CodecUtil.hexToBytes(s06)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
		return;
	}

}
