/*
 * Starts PIN entry on the device with a PIN_ENTRY command; with a legacy controller set it reports
 * CMD_NOT_SUPPORT. The payload holds only the optional PIN entry timeout under DF61 and the random
 * number under CA, in that order, with no connection-mode prefix. Either one failing to encode
 * ends the run with INPUT_INVALID.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class CommandController$20 implements Runnable {
	private final Hashtable params;
	
	CommandController$20(CommandController controller, Hashtable params)
	{
		super();
		this.params = params;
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
		
		// With neither key present the payload stays empty, and the command body is converted from
		// an empty string.
		String payload = "";
		Object encoded = null;
		Object value = null;

		try {
			// A null table throws on the first get inside this try and is reported as
			// INPUT_INVALID.
			encoded = null;
			value = this.params.get("pinEntryTimeout");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DF61");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}
			encoded = null;
			value = this.params.get("randomNumber");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "CA");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}
		} catch (Exception ex) {
			CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
			return;
		}

		// The retry count resets only once both values have encoded.
		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.PIN_ENTRY, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}
}
