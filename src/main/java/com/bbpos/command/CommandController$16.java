/*
 * Sends a SET_AMOUNT command whose payload is the given hex string converted to bytes as is, with
 * no hex check, TLV wrapping, audio wake-up or legacy branch. Before the send it resets the retry
 * count, stores the command as current and clears CommandController's amount flag.
 */
package com.bbpos.command;

final class CommandController$16 implements Runnable {
	private final String data;
	
	CommandController$16(CommandController controller, String data)
	{
		super();
		this.data = data;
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
		
		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.SET_AMOUNT, (byte)0, (byte)0, CodecUtil.hexToBytes(this.data)));
		CommandController.setAmountFlag(false);
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}

}
