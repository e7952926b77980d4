package com.bbpos.command;

import com.bbpos.controller.ControllerCore;

import java.util.Arrays;
import java.util.Hashtable;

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
 * code = the command's code, body = status (0 ok, 1 not supported, 2 input invalid), then BER-TLV
 * (private tags are read as primitive).</li>
 * </ul>
 * Reply TLVs, and what the DeviceListener hears of them (through DeviceController):
 * <ul>
 * <li>GET_DEVICE_INFO: the requested tags the reader knows, D3 battery percentage (one byte), D7
 * firmware version, DF12 serial number -> onDataReceived(DEVICE_INFO, tag -> value);</li>
 * <li>CHECK_CARD: C0 result (one byte: 0 NO_CARD, 1 MCR, 2 ICC, 3 NOT_ICC, 4 BAD_SWIPE); for MCR
 * also C1 KSN, C2 encrypted track 1, C3 encrypted track 2, C4 masked PAN (ASCII) ->
 * handleCardResult(result, tag -> value);</li>
 * <li>EXCHANGE_APDU: DF2B the response APDU -> the next step of a batch exchange;</li>
 * <li>status 1 or 2 -> onEvent(ERROR, CMD_NOT_SUPPORT or INPUT_INVALID).</li>
 * </ul>
 * Tags and values are upper-case hex. Replies are handled on CommandController's worker thread.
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
		Hashtable<String, String> tags = tlv(body, 1);
		if (code == CommandCode.GET_DEVICE_INFO) {
			CommandController.deviceInfoReceived = true;
			controller.onDataReceived(DataType.DEVICE_INFO, tags);
		} else if (code == CommandCode.CHECK_CARD) {
			controller.handleCardResult(CARD_RESULTS[Integer.parseInt(tags.get("C0"), 16)], tags);
		} else if (code == CommandCode.EXCHANGE_APDU) {
			CommandController.onBatchReply(tags.get("DF2B"));
		}
	}

	/**
	 * Reads BER-TLV from offset on into tag -> value; a constructed tag's value is not opened.
	 */
	private static Hashtable<String, String> tlv(byte[] data, int offset)
	{
		Hashtable<String, String> tags = new Hashtable<String, String>();
		int i = offset;
		while (i < data.length) {
			int start = i;
			if ((data[i++] & 0x1F) == 0x1F) {
				while ((data[i++] & 0x80) != 0) {
				}
			}
			String tag = CodecUtil.toHex(Arrays.copyOfRange(data, start, i));
			int length = data[i++] & 0xFF;
			if (length > 0x80) {
				int count = length & 0x7F;
				length = 0;
				for (int n = 0; n < count; n++) {
					length = length << 8 | (data[i++] & 0xFF);
				}
			}
			tags.put(tag, CodecUtil.toHex(Arrays.copyOfRange(data, i, i + length)));
			i += length;
		}
		return tags;
	}
}
