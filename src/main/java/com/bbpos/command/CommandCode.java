package com.bbpos.command;

/**
 * Command codes of the frames CommandController sends. The values are the project's own codes.
 */
public final class CommandCode {
	public static final byte GET_DEVICE_INFO = 0x20;
	public static final byte CHECK_CARD = 0x21;
	public static final byte CANCEL = 0x22;
	public static final byte START_EMV = 0x23;
	public static final byte SELECT_APPLICATION = 0x24;
	public static final byte SET_AMOUNT = 0x25;
	public static final byte ONLINE_PROCESS_RESULT = 0x26;
	public static final byte TERMINAL_TIME = 0x27;
	public static final byte FINAL_CONFIRM_RESULT = 0x28;
	public static final byte VERIFY_ID_RESULT = 0x29;
	public static final byte PIN_ENTRY = 0x2A;
	public static final byte INPUT_AMOUNT = 0x2B;
	public static final byte ENCRYPT_DATA = 0x30;
	public static final byte GET_EMV_CARD_DATA = 0x31;
	public static final byte READ_CARD = 0x32;
	public static final byte READ_CARD_RECORDS = 0x33;
	public static final byte READ_CARD_ENTRIES = 0x34;
	public static final byte START_WITHOUT_DATA = 0x35;
	public static final byte EXCHANGE_APDU = 0x36;
}
