/*
 * Asks the device for its information by sending GET_DEVICE_INFO with a fixed list of tags, or
 * calls the legacy controller's getDeviceInfo when one is set. After the comm link, readiness and
 * audio wake-up checks, the tags are concatenated and wrapped under DF0A, and
 * CommandController.deviceInfoReceived is cleared before the send.
 */
package com.bbpos.command;

final class CommandController$2 implements Runnable {
	CommandController$2(CommandController controller)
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
			// The legacy path leaves deviceInfoReceived as it was.
			DeviceController.legacyController.getDeviceInfo();
			return;
		}
		
		// Tags requested from the device
		String tags = "";
		tags += "D3";
		tags += "DF12";
		tags += "D7";
		tags += "D6";
		tags += "D8";
		tags += "D9";
		tags += "DF8239";
		tags += "DA";
		tags += "DB";
		tags += "DF05";
		tags += "DF06";
		tags += "DF07";
		tags += "DF31";
		tags += "DF3F";
		tags += "DF40";
		tags += "D4";
		tags += "DF5D";
		tags += "DF5E";
		tags += "DF25";

		// The 19 tags total 62 hex characters, so the length given under DF0A is 31 bytes.
		String payload = "DF0A" + CodecUtil.encodeLength(tags.length()/2) + tags;

		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.GET_DEVICE_INFO, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		// The received flag is reset on every request, before the send, so that the reply sets it.
		CommandController.deviceInfoReceived = false;
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}
}
