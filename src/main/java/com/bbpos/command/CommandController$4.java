/*
 * Requests the full EMV card data with a GET_EMV_CARD_DATA command that has no payload, or calls
 * the legacy controller's getEmvCardData when one is set. The comm link, readiness and audio
 * wake-up checks run first.
 */
package com.bbpos.command;

final class CommandController$4 implements Runnable {
	CommandController$4(CommandController controller)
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
			DeviceController.legacyController.getEmvCardData();
			return;
		}
		// The same command code serves the card-number-only request; clearing this flag before the
		// send is what sets this one apart.
		CommandController.setCardNumberOnly(false);
		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.GET_EMV_CARD_DATA, (byte)0, (byte)0, null));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}

}
