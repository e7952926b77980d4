/*
 * Asks the device to check for a card with a CHECK_CARD command built from an optional parameter
 * table. With a legacy controller set, only the card input mode is converted in place by
 * LegacyTypeConverter before the table goes to checkCard. Otherwise the payload starts with the
 * connection mode under DF39 and adds each present parameter in a fixed order, ending with the
 * amount under 9F02. The card-number-only flag is cleared and the retry count reset before the
 * send.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class CommandController$25 implements Runnable {
	private final Hashtable params;
	
	CommandController$25(CommandController controller, Hashtable params)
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
		
		// A null table throws on the get inside the try, so the legacy path reports INPUT_INVALID
		// and returns; an exception from checkCard is reported the same way.
		if (DeviceController.legacyController != null) {
			try {
				DeviceController.CardInputMode cardInputMode = (DeviceController.CardInputMode)this.params.get("checkCardMode");
				if (cardInputMode != null) {
					// The replacement is written into the caller's table, since params holds that
					// same reference.
					this.params.put("checkCardMode", LegacyTypeConverter.toLegacyCheckCardMode(cardInputMode));
				}
				DeviceController.legacyController.checkCard(this.params);
			} catch (Exception ex) {
				CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
			}
			return;
		}
		
		String payload = CodecUtil.encodeTlv(CommLink.commModeCodes.get(CommandController.getCommLink().getConnectionMode()), "DF39");
		Object value = null;

		// Unlike the legacy path, a null table is allowed here and sends only the DF39 element.
		if (this.params != null) {
			try {
				value = null;
				value = this.params.get("checkCardMode");
				if (value != null) {
					// value is reused for the encoded string. A null from encodeTlv means the
					// value could not be encoded, and the run stops with INPUT_INVALID.
					value = CodecUtil.encodeTlv(value, "DF0E");
					if (value == null) {
						CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
						return;
					}
					payload = payload + (String)value;
				}

				value = null;
				value = this.params.get("checkCardTimeout");
				if (value != null) {
					value = CodecUtil.encodeTlv(value, "DF60");
					if (value == null) {
						CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
						return;
					}
					payload = payload + (String)value;
				}

				value = null;
				value = this.params.get("orderID");
				if (value != null) {
					value = CodecUtil.encodeTlv(value, "DF21");
					if (value == null) {
						CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
						return;
					}
					payload = payload + (String)value;
				}

				value = null;
				value = this.params.get("randomNumber");
				if (value != null) {
					value = CodecUtil.encodeTlv(value, "CA");
					if (value == null) {
						CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
						return;
					}
					payload = payload + (String)value;
				}

				value = null;
				value = this.params.get("encPinKey");
				if (value != null) {
					value = CodecUtil.encodeTlv(value, "DF8254");
					if (value == null) {
						CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
						return;
					}
					payload = payload + (String)value;
				}

				value = null;
				value = this.params.get("encDataKey");
				if (value != null) {
					value = CodecUtil.encodeTlv(value, "DF8255");
					if (value == null) {
						CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
						return;
					}
					payload = payload + (String)value;
				}

				value = null;
				value = this.params.get("encMacKey");
				if (value != null) {
					value = CodecUtil.encodeTlv(value, "DF8256");
					if (value == null) {
						CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
						return;
					}
					payload = payload + (String)value;
				}

				value = null;
				value = this.params.get("amount");
				if (value != null) {
					// The amount is encoded on its own by encodeTlv, not through encodeAmount as
					// in START_EMV, so no currency code goes with it.
					Object encoded = CodecUtil.encodeTlv(value, "9F02");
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

		// Cleared before the send; the swipe-only CHECK_CARD request sets this flag to true
		// instead.
		CommandController.setCardNumberOnly(false);
		CommandController.setRetryCount(0);
		CommandController.setCurrentCommand(new Command(CommandCode.CHECK_CARD, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}
}
