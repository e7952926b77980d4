/*
 * Reports the final confirmation choice to the device as a FINAL_CONFIRM_RESULT command, or
 * through the legacy controller's sendFinalConfirmResult when one is set. The usual link,
 * readiness and wake-up checks run first, and the command is sent with a fresh retry count.
 */
package com.bbpos.command;

final class CommandController$12 implements Runnable {
	private final boolean confirmed;
	
	CommandController$12(CommandController controller, boolean confirmed)
	{
		super();
		this.confirmed = confirmed;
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
			DeviceController.legacyController.sendFinalConfirmResult(confirmed);
			return;
		}
		
		// true sends "00" and false sends "01", so the value under DE is always one byte and the
		// encoded length is always 1.
		String result = this.confirmed ? "00" : "01";
		String payload = "DE" + CodecUtil.encodeLength(result.length()/2) + result;
		
		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.FINAL_CONFIRM_RESULT, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}

}
