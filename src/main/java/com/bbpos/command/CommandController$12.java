package com.bbpos.command;

/**
 * Sends the final confirmation answer to the device.
 */
final class CommandController$12 implements Runnable {
	private final boolean confirmed;
	
	CommandController$12(CommandController controller, boolean confirmed)
	{
		super();
		this.confirmed = confirmed;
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
			// The legacy controller takes the boolean itself, not the encoded byte.
			DeviceController.legacyController.sendFinalConfirmResult(confirmed);
			return;
		}
		
		String s00 = "";
		// The value is one byte, "00" when confirmed and "01" otherwise, so the length field
		// always encodes 1.
		String s01 = this.confirmed ? "00" : "01";
		String s02 = s00 + "DE";
		String s03 = CodecUtil.encodeLength(s01.length()/2);
		String s04 = s02 + s03;
		String s05 = s01;
		String s06 = s04 + s05;
		
		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.FINAL_CONFIRM_RESULT, (byte)0, (byte)0, CodecUtil.hexToBytes(s06)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
		return;
	}

}
