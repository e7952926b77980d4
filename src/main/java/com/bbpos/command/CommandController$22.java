package com.bbpos.command;

/**
 * Sends one APDU exchange outside batch mode.
 */
final class CommandController$22 implements Runnable {
	private final String apdu;

	CommandController$22(CommandController controller, String apdu)
	{
		super();
		this.apdu = apdu;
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
			// The legacy controller takes the APDU without the hex check below.
			DeviceController.legacyController.viposExchangeApdu(this.apdu);
			return;
		}

		if (!CodecUtil.isHex(this.apdu)) {
			CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
			return;
		}
		// Clears any extra APDUs a batch request stored.
		CommandController.setExtraApdus((String[])null);

		String s00 = "";
		String s01 = this.apdu;
		String s02 = s00 + "DF2B";
		// The length counts bytes: "00A40400" gives 4.
		String s03 = CodecUtil.encodeLength(s01.length()/2);
		String s04 = s02 + s03;
		String s05 = s01;
		String s06 = s04 + s05;

		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.EXCHANGE_APDU, (byte)0, (byte)0, CodecUtil.hexToBytes(s06)));
		// Batch mode is turned off before the send, so that the reply is this exchange's.
		CommandController.setBatchMode(false);
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}
}
