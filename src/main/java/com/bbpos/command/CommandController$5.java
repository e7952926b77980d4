/*
 * Requests only the card number with the same GET_EMV_CARD_DATA command used for full card data,
 * or calls the legacy controller's getEmvCardNumber when one is set. The comm link, readiness and
 * audio wake-up checks run first.
 */
package com.bbpos.command;

final class CommandController$5 implements Runnable {
	CommandController$5(CommandController controller)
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
			DeviceController.legacyController.getEmvCardNumber();
			return;
		}

		// Setting the flag before the send is the only difference from the full-data request,
		// which clears it.
		CommandController.setCardNumberOnly(true);
		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.GET_EMV_CARD_DATA, (byte)0, (byte)0, null));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}
}
