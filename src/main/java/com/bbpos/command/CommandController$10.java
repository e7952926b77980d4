package com.bbpos.command;

/**
 * Cancels a START_WITHOUT_DATA command. This is not supported through the legacy controller.
 */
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
		
		// One wake-up attempt in audio mode. If it fails, the method returns with no callback.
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
		
		String s00 = "";
		// The cancel payload is tag DF59 holding the hex code of the command being cancelled.
		String s02 = CodecUtil.toHex(CommandCode.START_WITHOUT_DATA);
		String s03 = s00 + "DF59";
		// The length is the byte size of that code, taken from the hex string.
		String s04 = CodecUtil.encodeLength(s02.length()/2);
		String s05 = s03 + s04;
		String s06 = s02;
		String s07 = s05 + s06;

		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.CANCEL, (byte)0, (byte)0, CodecUtil.hexToBytes(s07)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
		return;
	}
}
