/*
 * Sends a SELECT_APPLICATION command for a chosen application index, or passes the index to the
 * legacy controller's selectApplication when one is set. After the comm link, readiness and audio
 * wake-up checks, the index is encoded and sent as the current command with a fresh retry count.
 */
package com.bbpos.command;

final class CommandController$11 implements Runnable {
	private final int appIndex;
	
	CommandController$11(CommandController controller, int appIndex)
	{
		super();
		this.appIndex = appIndex;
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
			DeviceController.legacyController.selectApplication(appIndex);
			return;
		}
		
		// encodeValue encodes the index as an Integer. No range check is made here, so any int,
		// negative included, reaches the device under DF24.
		String index = CodecUtil.encodeValue(Integer.valueOf(appIndex), Integer.class);
		String payload = "DF24" + CodecUtil.encodeLength(index.length()/2) + index;
		
		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.SELECT_APPLICATION, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}

}
