package com.bbpos.command;

/**
 * Cancels PIN entry, or asks the legacy controller to.
 */
final class CommandController$17 implements Runnable {
	CommandController$17(CommandController controller)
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
			DeviceController.legacyController.cancelPinEntry();
			return;
		}

		String s00 = "";
		// The cancel payload is tag DF59 holding the hex code of PIN_ENTRY, the command being
		// cancelled.
		String s02 = CodecUtil.toHex(CommandCode.PIN_ENTRY);
		String s03 = s00 + "DF59";
		String s04 = CodecUtil.encodeLength(s02.length()/2);
		String s05 = s03 + s04;
		String s06 = s02;
		String s07 = s05 + s06;

		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.CANCEL, (byte)0, (byte)0, CodecUtil.hexToBytes(s07)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}
}
