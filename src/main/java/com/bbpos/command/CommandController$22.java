/*
 * Sends one APDU to the device as an EXCHANGE_APDU command, or passes it to the legacy
 * controller's viposExchangeApdu when one is set. After the comm link, readiness and wake-up
 * checks, non-hex input is rejected. Any extra APDUs left from a batch are then cleared, and the
 * APDU is wrapped under DF2B.
 */
package com.bbpos.command;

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
			DeviceController.legacyController.viposExchangeApdu(this.apdu);
			return;
		}

		if (!CodecUtil.isHex(this.apdu)) {
			CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
			return;
		}
		// Extra APDUs stored by a batch with a type "15" entry are cleared here.
		CommandController.setExtraApdus(null);

		// The length is in bytes: "00A4" gives 2.
		String payload = "DF2B" + CodecUtil.encodeLength(apdu.length()/2) + apdu;

		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.EXCHANGE_APDU, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		// Batch mode is turned off before the send, so that the reply is this exchange's.
		CommandController.setBatchMode(false);
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}
}
