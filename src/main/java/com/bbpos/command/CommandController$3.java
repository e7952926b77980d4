/*
 * Sends a READ_CARD command built from an optional parameter table; with a legacy controller set
 * it reports CMD_NOT_SUPPORT instead. After the comm link, readiness and audio wake-up checks, the
 * payload takes the check-card timeout under DF60, the select-application timeout under DF64 and
 * the auto-select setting under DF23. Each is added only when present, always in that order, with
 * no connection-mode prefix.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class CommandController$3 implements Runnable {
	private final Hashtable params;
	
	CommandController$3(CommandController controller, Hashtable params)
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
		
		String payload = "";
		Object encoded = null;
		Object value = null;
			
		// A null table is allowed and sends the command with an empty payload.
		if (this.params != null) {
			try {
				encoded = null;
				value = this.params.get("checkCardTimeout");
				if (value != null) {
					encoded = CodecUtil.encodeTlv(value, "DF60");
					// A null from encodeTlv means the value could not be encoded; the run stops
					// before any command is stored or sent.
					if (encoded == null) {
						CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
						return;
					}
					payload = payload + (String)encoded;
				}

				encoded = null;
				value = this.params.get("selectApplicationTimeout");
				if (value != null) {
					encoded = CodecUtil.encodeTlv(value, "DF64");
					if (encoded == null) {
						CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
						return;
					}
					payload = payload + (String)encoded;
				}

				encoded = null;
				value = this.params.get("autoSelectApplication");
				if (value != null) {
					encoded = CodecUtil.encodeTlv(value, "DF23");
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
		}

		// Unlike the record and entry reads, this one does not reset CommandController's result
		// list.
		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.READ_CARD, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}

}
