/*
 * Starts an EMV transaction from a table of named parameters. With a legacy controller set, the
 * table's enum values are replaced in place by the legacy types and the table is passed to
 * startEmv. Otherwise run() builds a hex payload: the connection-mode value under DF39, then each
 * parameter that is present, in a fixed order, under its own tag. Amounts are handled together,
 * and a stored pending amount is used when none is given. Any parameter that fails to encode stops
 * the run with INPUT_INVALID before CommLink.prepareTransaction and the send of the START_EMV
 * command with a reset retry count.
 */
package com.bbpos.command;

import com.bbpos.emvswipe.EmvSwipeController;

import java.util.Hashtable;

final class CommandController$18 implements Runnable {
	/**
	 * Holds the caller's own table, so the legacy branch's put calls change the caller's entries
	 * too.
	 */
	private final Hashtable params;
	
	CommandController$18(CommandController controller, Hashtable params)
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
		
		// The legacy branch returns whether startEmv ran or the conversion failed.
		if (DeviceController.legacyController != null) {
			try {
				// The legacy controller expects its own enum types
				DeviceController.EmvOption emvOption = (DeviceController.EmvOption)this.params.get("emvOption");
				if (emvOption != null) {
					EmvSwipeController.EmvOption legacyOption = null;
					// Only START and START_WITH_FORCE_ONLINE map across. Any other option leaves
					// null, and Hashtable.put rejects a null value by throwing
					// NullPointerException, which also ends in INPUT_INVALID.
					switch (emvOption) {
						case START:
							legacyOption = EmvSwipeController.EmvOption.START;
							break;
						case START_WITH_FORCE_ONLINE:
							legacyOption = EmvSwipeController.EmvOption.START_WITH_FORCE_ONLINE;
							break;
						default:
							break;
					}
					this.params.put("emvOption", legacyOption);
				}
				DeviceController.CardInputMode cardInputMode = (DeviceController.CardInputMode)this.params.get("checkCardMode");
				if (cardInputMode != null) {
					// The card input mode is converted by LegacyTypeConverter rather than by a
					// switch here.
					this.params.put("checkCardMode", LegacyTypeConverter.toLegacyCheckCardMode(cardInputMode));
				}
				DeviceController.TransactionType transactionType = (DeviceController.TransactionType)this.params.get("transactionType");
				if (transactionType != null) {
					EmvSwipeController.TransactionType legacyType = null;
					// Seven transaction types are mapped by name; any other leaves null and the
					// put below throws, as for the EMV option.
					switch (transactionType) {
						case GOODS:
							legacyType = EmvSwipeController.TransactionType.GOODS;
							break;
						case SERVICES:
							legacyType = EmvSwipeController.TransactionType.SERVICES;
							break;
						case CASHBACK:
							legacyType = EmvSwipeController.TransactionType.CASHBACK;
							break;
						case INQUIRY:
							legacyType = EmvSwipeController.TransactionType.INQUIRY;
							break;
						case TRANSFER:
							legacyType = EmvSwipeController.TransactionType.TRANSFER;
							break;
						case PAYMENT:
							legacyType = EmvSwipeController.TransactionType.PAYMENT;
							break;
						case REFUND:
							legacyType = EmvSwipeController.TransactionType.REFUND;
							break;
						default:
							break;
					}
					this.params.put("transactionType", legacyType);
				}
				DeviceController.legacyController.startEmv(this.params);
			} catch (Exception ex) {
				CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
			}
			return;
		}
		
		// Every native START_EMV payload begins with the connection mode under DF39, whatever
		// parameters follow.
		String payload = CodecUtil.encodeTlv(CommLink.commModeCodes.get(CommandController.getCommLink().getConnectionMode()), "DF39");
		Object encoded = null;
		Object value = null;

		// A null table makes the first get throw inside this try, so it is reported as
		// INPUT_INVALID.
		try {
			encoded = null;
			// Each block reads one key and, if it is present, appends its TLV encoding. Absent
			// keys add nothing, and the appends follow this fixed order whatever order the table
			// holds.
			value = this.params.get("emvOption");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DF20");
				// encodeTlv returning null means the value could not be encoded; nothing is sent.
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				// Each tag's encoding is appended straight after the previous one with no
				// separator.
				payload = payload + (String)encoded;
			}

			encoded = null;
			value = this.params.get("orderID");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DF21");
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

			encoded = null;
			value = this.params.get("checkCardMode");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DF0E");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}

			encoded = null;
			value = this.params.get("checkCardTimeout");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DF60");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}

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
			value = this.params.get("setAmountTimeout");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DF65");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}

			encoded = null;
			value = this.params.get("onlineProcessTimeout");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DF67");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}

			encoded = null;
			value = this.params.get("finalConfirmTimeout");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DF68");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}

			encoded = null;
			Object amount = this.params.get("amount");
			Object cashbackAmount = this.params.get("cashbackAmount");
			// amount and cashbackAmount are encoded together, along with currencyCode and
			// transactionType, by CodecUtil.encodeAmount.
			if (amount == null && cashbackAmount == null) {
				// Fall back to an amount stored earlier
				if ((CommandController.getPendingAmount() != null) && (!CommandController.getPendingAmount().equals(""))) {
					// The pending amount is appended as stored, already encoded, then cleared so a
					// later START_EMV does not reuse it.
					payload = payload + CommandController.getPendingAmount();
					CommandController.setPendingAmount("");
				}
			} else {
				// currencyCode and transactionType are read here even if absent, and passed on as
				// null.
				encoded = CodecUtil.encodeAmount(amount, cashbackAmount, this.params.get("currencyCode"), this.params.get("transactionType"));

				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
				// The pending amount is cleared here too, so an amount stored earlier is dropped
				// once one is given directly.
				CommandController.setPendingAmount("");
			}

			encoded = null;
			// terminalTime goes to encodeTlv as given, without the 12-character check that the
			// separate terminal-time command makes.
			value = this.params.get("terminalTime");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DF04");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}

			encoded = null;
			value = this.params.get("currencyCharacters");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DF32");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}

			encoded = null;
			value = this.params.get("enableDisplayText");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DF22");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}

			encoded = null;
			value = this.params.get("encOnlineMessageTags");
			if (value != null) {
				// The three encrypted-tag lists use the three-byte tags DFDF02, DFDF45 and DFDF46.
				encoded = CodecUtil.encodeTlv(value, "DFDF02");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}

			encoded = null;
			value = this.params.get("encBatchDataTags");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DFDF45");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}

			encoded = null;
			value = this.params.get("encReversalDataTags");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DFDF46");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}

			encoded = null;
			value = this.params.get("encPinKey");
			if (value != null) {
				// The three key values follow under DF8254, DF8255 and DF8256, last in the
				// payload.
				encoded = CodecUtil.encodeTlv(value, "DF8254");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}

			encoded = null;
			value = this.params.get("encDataKey");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DF8255");
				if (encoded == null) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				payload = payload + (String)encoded;
			}

			encoded = null;
			value = this.params.get("encMacKey");
			if (value != null) {
				encoded = CodecUtil.encodeTlv(value, "DF8256");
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

		// prepareTransaction runs only after every parameter has encoded; a rejected input or an
		// exception returns before it.
		CommLink.prepareTransaction();

		CommandController.setRetryCount(0);
		// The retry count is reset and the command stored as current, and sendCommand is then
		// given that same stored command.
		CommandController.setCurrentCommand(new Command(CommandCode.START_EMV, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		CommandController.getCommLink().sendCommand(CommandController.getCurrentCommand());
	}

}
