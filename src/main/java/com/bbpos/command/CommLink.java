package com.bbpos.command;

import com.bbpos.controller.ControllerCore;
import com.bbpos.controller.Protocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * The link to the reader that CommandController sends its commands over: the link that
 * DeviceController opened (the Bluetooth socket, or the audio link of the audio reader driver),
 * written through ControllerCore.
 * <p>
 * Frames have the layout of com.bbpos.controller.Protocol (type, code, 16-bit length, body,
 * checksum):
 * <ul>
 * <li>phone to reader: type 0x4E, code = the CommandCode, body = b1, b2, payload;</li>
 * <li>reader to phone: one reply per command, sent when the command's work completes: type 0x52,
 * code = the command's code, body = status (0 ok, 1 not supported, 2 input invalid, 3 cancelled),
 * then BER-TLV (private tags are read as primitive, a repeated tag's values are joined by ",");</li>
 * <li>reader to phone, while a transaction or card read runs: a request, type 0x51, code = the
 * command that answers it (SET_AMOUNT, SELECT_APPLICATION with a 50 label per application,
 * TERMINAL_TIME, ONLINE_PROCESS_RESULT with the online request TLV, FINAL_CONFIRM_RESULT).</li>
 * </ul>
 * Reply TLVs, and what the DeviceListener hears of them (through DeviceController, see DataType and
 * EventType):
 * <ul>
 * <li>GET_DEVICE_INFO: the requested tags the reader knows, D3 battery percentage (one byte), D7
 * firmware version, DF12 serial number -> onDataReceived(DEVICE_INFO, tag -> value);</li>
 * <li>CHECK_CARD: C0 result (one byte: 0 NO_CARD, 1 MCR, 2 ICC, 3 NOT_ICC, 4 BAD_SWIPE); for MCR
 * also C1 KSN, C2 encrypted track 1, C3 encrypted track 2, C4 masked PAN (ASCII) ->
 * handleCardResult(result, tag -> value), only C4 for getMagStripeCardNumber;</li>
 * <li>a command that needs a chip card and finds none: C0 -> onCardError(result, null);</li>
 * <li>EXCHANGE_APDU: DF2B the response APDU(s) -> the next step of a batch exchange, or
 * onDataReceived(APDU_RESULT);</li>
 * <li>START_EMV, START_WITHOUT_DATA: at the end of the transaction, E1 batch data and C7 the
 * result's name (ASCII) -> onEvent(BATCH_DATA), onEvent(TRANSACTION_RESULT);</li>
 * <li>ENCRYPT_DATA (DF1E, C1), GET_EMV_CARD_DATA and READ_CARD (the card's data, only 5A for
 * getEmvCardNumber), READ_CARD_RECORDS (70), READ_CARD_ENTRIES (61), INPUT_AMOUNT (9F02, 5F2A)
 * -> onDataReceived; PIN_ENTRY (C1 KSN, 99 PIN block) -> onPinEntered;</li>
 * <li>status 1 or 2 -> onEvent(ERROR, CMD_NOT_SUPPORT or INPUT_INVALID); status 3 ->
 * onEvent(CANCELED, the command's code).</li>
 * </ul>
 * Tags and values are upper-case hex. Replies and requests are handled on CommandController's
 * worker thread.
 */
public class CommLink {
	/**
	 * Hex value of the DF39 comm-mode TLV for each connection mode.
	 */
	static final Hashtable<DeviceController.ConnectionMode, String> commModeCodes = new Hashtable<DeviceController.ConnectionMode, String>();

	static {
		commModeCodes.put(DeviceController.ConnectionMode.AUDIO, "01");
		commModeCodes.put(DeviceController.ConnectionMode.BLUETOOTH, "02");
	}

	static final byte COMMAND = 0x4E;
	static final byte REPLY = 0x52;
	static final byte REQUEST = 0x51;
	static final byte CANCELED = 3;

	private static final CardReadResult[] CARD_RESULTS = { CardReadResult.NO_CARD, CardReadResult.MCR,
			CardReadResult.ICC, CardReadResult.NOT_ICC, CardReadResult.BAD_SWIPE };

	/**
	 * True once the reader on an audio link has been woken up.
	 */
	boolean awake;

	private final DeviceController controller;
	private final DeviceController.ConnectionMode connectionMode;

	/**
	 * A link for the controller's connection type; the replies on the open link come to it.
	 */
	CommLink(DeviceController controller)
	{
		this.controller = controller;
		connectionMode = controller.getConnectionType() == ConnectionType.AUDIO ? DeviceController.ConnectionMode.AUDIO : DeviceController.ConnectionMode.BLUETOOTH;
		ControllerCore.setFrameReceiver(this::onFrame);
	}

	/**
	 * Prepares the link before a START_EMV command: replies of an unfinished batch exchange no
	 * longer count.
	 */
	static void prepareTransaction()
	{
		CommandController.setBatchMode(false);
	}

	DeviceController.ConnectionMode getConnectionMode()
	{
		return connectionMode;
	}

	/**
	 * Marks the reader awake. Only an audio link without a legacy controller needs it.
	 */
	void wakeUp()
	{
		awake = true;
	}

	/**
	 * Writes the command's frame; with no open link the controller hears COMM_LINK_UNINITIALIZED.
	 */
	void sendCommand(Command command)
	{
		byte[] payload = command.getPayload() == null ? new byte[0] : command.getPayload();
		byte[] body = new byte[payload.length + 2];
		body[0] = command.getB1();
		body[1] = command.getB2();
		System.arraycopy(payload, 0, body, 2, payload.length);
		if (!ControllerCore.writeFrame(COMMAND, command.getCode(), body)) {
			controller.onError(DeviceController.Error.COMM_LINK_UNINITIALIZED);
		}
	}

	private void onFrame(byte type, byte code, byte[] body)
	{
		if (type == REPLY) {
			CommandController.execute(() -> onReply(code, body));
		} else if (type == REQUEST) {
			CommandController.execute(() -> onRequest(code, body));
		}
	}

	private void onRequest(byte code, byte[] body)
	{
		if (code == CommandCode.SELECT_APPLICATION) {
			List<String> labels = new ArrayList<String>();
			for (String label : Protocol.tlv(body, 0).get("50").split(",")) {
				labels.add(new String(CodecUtil.hexToBytes(label), StandardCharsets.US_ASCII));
			}
			controller.onDataReceived(DataType.APPLICATIONS, indexed(labels));
		} else if (code == CommandCode.SET_AMOUNT) {
			controller.onEvent(EventType.REQUEST_SET_AMOUNT, null);
		} else if (code == CommandCode.TERMINAL_TIME) {
			controller.onEvent(EventType.REQUEST_TERMINAL_TIME, null);
		} else if (code == CommandCode.ONLINE_PROCESS_RESULT) {
			controller.onEvent(EventType.REQUEST_ONLINE_PROCESS, CodecUtil.toHex(body));
		} else if (code == CommandCode.FINAL_CONFIRM_RESULT) {
			controller.onEvent(EventType.REQUEST_FINAL_CONFIRM, null);
		}
	}

	private void onReply(byte code, byte[] body)
	{
		if (body[0] == 1) {
			controller.onError(DeviceController.Error.CMD_NOT_SUPPORT);
			return;
		}
		if (body[0] == 2) {
			controller.onError(DeviceController.Error.INPUT_INVALID);
			return;
		}
		if (body[0] == CANCELED) {
			controller.onEvent(EventType.CANCELED, CodecUtil.toHex(code));
			return;
		}
		Hashtable<String, String> tags = Protocol.tlv(body, 1);
		String result = tags.remove("C0");
		if (code == CommandCode.CHECK_CARD) {
			if (CommandController.isCardNumberOnly()) {
				tags.keySet().retainAll(Collections.singleton("C4"));
			}
			controller.handleCardResult(CARD_RESULTS[Integer.parseInt(result, 16)], tags);
		} else if (result != null) {
			controller.onCardError(CARD_RESULTS[Integer.parseInt(result, 16)], null);
		} else if (code == CommandCode.GET_DEVICE_INFO) {
			CommandController.deviceInfoReceived = true;
			controller.onDataReceived(DataType.DEVICE_INFO, tags);
		} else if (code == CommandCode.EXCHANGE_APDU) {
			CommandController.onBatchReply(tags);
		} else if (code == CommandCode.START_EMV || code == CommandCode.START_WITHOUT_DATA) {
			if (tags.containsKey("E1")) {
				controller.onEvent(EventType.BATCH_DATA, tags.get("E1"));
			}
			controller.onEvent(EventType.TRANSACTION_RESULT, new String(CodecUtil.hexToBytes(tags.get("C7")), StandardCharsets.US_ASCII));
		} else if (code == CommandCode.GET_EMV_CARD_DATA || code == CommandCode.READ_CARD) {
			if (code == CommandCode.GET_EMV_CARD_DATA && CommandController.isCardNumberOnly()) {
				tags.keySet().retainAll(Collections.singleton("5A"));
			}
			controller.onDataReceived(DataType.CARD_DATA, tags);
		} else if (code == CommandCode.READ_CARD_RECORDS || code == CommandCode.READ_CARD_ENTRIES) {
			boolean records = code == CommandCode.READ_CARD_RECORDS;
			List<String> list = CommandController.getResultList();
			list.addAll(Arrays.asList(tags.get(records ? "70" : "61").split(",")));
			controller.onDataReceived(records ? DataType.CARD_RECORDS : DataType.CARD_ENTRIES, indexed(list));
		} else if (code == CommandCode.ENCRYPT_DATA) {
			controller.onDataReceived(DataType.ENCRYPTED_DATA, tags);
		} else if (code == CommandCode.INPUT_AMOUNT) {
			controller.onDataReceived(DataType.AMOUNT, tags);
		} else if (code == CommandCode.PIN_ENTRY) {
			controller.onPinEntered(new PinInfo(tags.get("C1"), tags.get("99")));
		}
	}

	/**
	 * The values under their index: "0", "1", ...
	 */
	static Hashtable<String, String> indexed(List<String> values)
	{
		Hashtable<String, String> indexed = new Hashtable<String, String>();
		for (int i = 0; i < values.size(); i++) {
			indexed.put(Integer.toString(i), values.get(i));
		}
		return indexed;
	}
}
