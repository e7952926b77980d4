/*
 * Starts a swipe-only card check by sending CHECK_CARD with the connection mode under DF39, a
 * fixed one-byte value under DF02 and the SWIPE input mode under DF0E; with a legacy controller
 * set it reports CMD_NOT_SUPPORT. The card-number-only flag is set to true, whereas the general
 * check-card request clears it.
 */
package com.bbpos.command;

final class CommandController$9 implements Runnable {
	CommandController$9(CommandController controller)
	{
		super();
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
			CommandController.getController().onError(DeviceController.Error.CMD_NOT_SUPPORT);
			return;
		}
		
		String payload = CodecUtil.encodeTlv(CommLink.commModeCodes.get(CommandController.getCommLink().getConnectionMode()), "DF39");
		String value = "00";
		// "00" is one byte, so the length under DF02 is 1.
		payload = payload + "DF02" + CodecUtil.encodeLength(value.length()/2) + value;
		try {
			String inputMode = CodecUtil.encodeTlv(DeviceController.CardInputMode.SWIPE, "DF0E");
			// Only the input mode goes through encodeTlv here; a null or an exception from it ends
			// the run with INPUT_INVALID.
			if (inputMode == null) {
				CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
				return;
			}
			payload = payload + inputMode;
		} catch (Exception ex) {
			CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
			return;
		}
		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.CHECK_CARD, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
		CommandController.setCardNumberOnly(true);
	}
}
