package com.bbpos.command;

/**
 * Requests device information for the fixed list of tags below.
 */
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
			DeviceController.legacyController.getDeviceInfo();
			return;
		}
		
		// Tags requested from the device
		String s00 = "";
		String s01 = "";
		s01 += "D3";
		s01 += "DF12";
		s01 += "D7";
		s01 += "D6";
		s01 += "D8";
		s01 += "D9";
		s01 += "DF8239";
		s01 += "DA";
		s01 += "DB";
		s01 += "DF05";
		s01 += "DF06";
		s01 += "DF07";
		s01 += "DF31";
		s01 += "DF3F";
		s01 += "DF40";
		s01 += "D4";
		s01 += "DF5D";
		s01 += "DF5E";
		s01 += "DF25";

		String s02 = s00 + "DF0A";
		// The list is 31 bytes: 19 tags of one, two or three bytes each. The length is recomputed
		// from the string, so adding a tag needs no count change.
		String s03 = CodecUtil.encodeLength(s01.length()/2);
		String s04 = s02 + s03;
		String s05 = s01;
		String s06 = s04 + s05;

		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.GET_DEVICE_INFO, (byte)0, (byte)0, CodecUtil.hexToBytes(s06)));
		// The received flag is reset on every request, before the send, so that the reply sets it.
		CommandController.deviceInfoReceived = false;
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}
}
