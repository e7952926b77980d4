/*
 * Asks the device to take an amount through an INPUT_AMOUNT command; with a legacy controller set
 * it reports CMD_NOT_SUPPORT. The payload is built from currency characters under DF32, the
 * currency code under 5F2A and the set-amount timeout under DF65, in that order, with no
 * connection-mode prefix. Only the currency code is mandatory. A missing one, or any value that
 * encodeTlv cannot encode, ends the run with INPUT_INVALID before anything is sent.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class CommandController$27 implements Runnable {
	private final Hashtable params;

	CommandController$27(CommandController controller, Hashtable params)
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

		encoded = null;
		// Currency characters are optional and, when present, come before the currency code.
		value = this.params.get("currencyCharacters");
		if (value != null) {
			encoded = CodecUtil.encodeTlv(value, "DF32");
			if (encoded == null) {
				CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
				return;
			}
			payload = payload + (String)encoded;
		}

		// A currency code is required
		encoded = null;
		value = this.params.get("currencyCode");
		if (value != null) {
			encoded = CodecUtil.encodeTlv(value, "5F2A");
			if (encoded == null) {
				CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
				return;
			}
			payload = payload + (String)encoded;
		} else {
			CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
			return;
		}

		encoded = null;
		// The timeout is optional; when it is absent, the payload holds only the currency
		// elements.
		value = this.params.get("setAmountTimeout");
		if (value != null) {
			encoded = CodecUtil.encodeTlv(value, "DF65");
			if (encoded == null) {
				CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
				return;
			}
			payload = payload + (String)encoded;
		}

		// The retry count resets only after all three values have been checked.
		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.INPUT_AMOUNT, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}
}
