/*
 * Sends a START_WITHOUT_DATA command with no payload, after the comm link, readiness and audio
 * wake-up checks; with a legacy controller set it reports CMD_NOT_SUPPORT instead.
 */
package com.bbpos.command;

final class CommandController$19 implements Runnable {
	CommandController$19(CommandController controller)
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

		CommandController.setRetryCount(0);
		// The payload is passed as null rather than through hexToBytes. The retry count starts at
		// zero, and the stored command is the one sent.
		CommandController.setCurrentCommand(new Command(CommandCode.START_WITHOUT_DATA, (byte)0, (byte)0, null));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}
}
