/*
 * Sends a CANCEL command that names START_WITHOUT_DATA as the command being cancelled; with a
 * legacy controller set it reports CMD_NOT_SUPPORT instead. The usual checks come first: a missing
 * comm link or an unready device is reported, and an audio link that will not wake ends the run
 * silently.
 */
package com.bbpos.command;

final class CommandController$10 implements Runnable {
	CommandController$10(CommandController controller)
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
		
		String cancelledCode = CodecUtil.toHex(CommandCode.START_WITHOUT_DATA);
		// The cancelled code goes under DF59 with its byte length, half the length of its hex
		// form.
		String payload = "DF59" + CodecUtil.encodeLength(cancelledCode.length()/2) + cancelledCode;

		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.CANCEL, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}
}
