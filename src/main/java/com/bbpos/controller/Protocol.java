package com.bbpos.controller;

import com.bbpos.wisepad.Checksum;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Constants and layouts of the device protocol, both directions and both links.
 * <p>
 * A frame is type, code, a big-endian 16-bit body length, the body and a checksum over all of
 * that. The phone sends COMMAND frames; the device answers each with one ACK frame (body: a
 * status byte, 0 for success) before any EVENT frame the command causes. Four-byte device
 * messages are 0xF1, code, value and the checksum of those three.
 */
public final class Protocol {
    /** First byte of most command payloads. */
    static final byte headerByte = 0x01;

    static final byte COMMAND = 0x43;
    static final byte ACK = 0x41;
    static final byte EVENT = 0x45;

    /** Event codes. */
    public static final int WAITING_FOR_CARD = 0x01;
    public static final int CHECK_CARD_RESULT = 0x02;
    public static final int CANCEL_CHECK_CARD_RESULT = 0x03;
    public static final int DEVICE_INFO = 0x04;
    public static final int REQUEST_SET_AMOUNT = 0x05;
    public static final int REQUEST_SELECT_APPLICATION = 0x06;
    public static final int REQUEST_ONLINE_PROCESS = 0x07;
    public static final int REQUEST_TERMINAL_TIME = 0x08;
    public static final int REQUEST_CHECK_SERVER_CONNECTIVITY = 0x09;
    public static final int REQUEST_FINAL_CONFIRM = 0x0A;
    public static final int BATCH_DATA = 0x0B;
    public static final int TRANSACTION_RESULT = 0x0C;
    public static final int REQUEST_PIN_ENTRY = 0x0D;
    public static final int PIN_ENTRY_RESULT = 0x0E;
    public static final int ERROR = 0x0F;
    /** Answers of a type-27 transfer (keys encData, ksn), of command 44 (the card's TLV, empty without a chip card) and of command 120 (the response APDU). */
    public static final int ENCRYPT_DATA_RESULT = 0x10;
    public static final int EMV_CARD_DATA = 0x11;
    public static final int APDU_RESULT = 0x12;

    /** Device message codes. */
    static final int BATTERY_LOW = 0x01;
    static final int POWER_DOWN = 0x02;

    /** Names of the values that event bodies and device messages carry, indexed by the value. */
    static final String[] CARD_MODES = {"SWIPE", "INSERT", "SWIPE_OR_INSERT"};
    static final String[] CHECK_CARD_RESULTS = {"NONE", "MCR", "ICC", "NOT_ICC", "BAD_SWIPE"};
    static final String[] TRANSACTION_RESULTS = {"APPROVED", "TERMINATED", "DECLINED", "CANCEL", "CAPK_FAIL",
            "NOT_ICC", "MISSING_MANDATORY_DATA", "INVALID_ICC_DATA", "NO_EMV_APPS", "CARD_BLOCKED",
            "APPLICATION_BLOCKED", "DEVICE_ERROR", "CARD_NOT_SUPPORTED", "CONDITION_NOT_SATISFIED", "SELECT_APP_FAIL"};
    static final String[] PIN_ENTRY_RESULTS = {"ENTERED", "CANCEL", "TIMEOUT"};
    static final String[] ERRORS = {"TIMEOUT", "INPUT_INVALID", "CMD_NOT_AVAILABLE"};
    /** Errors of a non-zero ACK status. */
    static final String[] ACK_ERRORS = {null, "CMD_NOT_AVAILABLE", "INPUT_INVALID"};
    static final String[] BATTERY_STATUSES = {"LOW", "CRITICALLY_LOW"};

    private Protocol() {
    }

    /** Builds a frame; a null body is sent as an empty one. */
    static byte[] frame(byte type, byte code, byte[] body) {
        int length = body == null ? 0 : body.length;
        byte[] frame = new byte[length + 5];
        frame[0] = type;
        frame[1] = code;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        if (body != null) {
            System.arraycopy(body, 0, frame, 4, length);
        }
        byte[] covered = new byte[length + 4];
        System.arraycopy(frame, 0, covered, 0, covered.length);
        frame[length + 4] = Checksum.calculate(covered);
        return frame;
    }

    /**
     * Reads key/value pairs from offset on: a key length byte and ASCII key, then a 16-bit value
     * length and the UTF-8 value, repeated to the end of the body.
     */
    static Hashtable<String, String> keyValues(byte[] body, int offset) {
        Hashtable<String, String> values = new Hashtable<String, String>();
        int i = offset;
        while (i < body.length) {
            int keyLength = body[i] & 0xFF;
            String key = new String(body, i + 1, keyLength, StandardCharsets.US_ASCII);
            i += 1 + keyLength;
            int valueLength = (body[i] & 0xFF) << 8 | (body[i + 1] & 0xFF);
            values.put(key, new String(body, i + 2, valueLength, StandardCharsets.UTF_8));
            i += 2 + valueLength;
        }
        return values;
    }

    /** Reads a list of names, each a length byte and ASCII text. */
    static ArrayList<String> names(byte[] body) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < body.length; i += 1 + (body[i] & 0xFF)) {
            names.add(new String(body, i + 1, body[i] & 0xFF, StandardCharsets.US_ASCII));
        }
        return names;
    }

    /**
     * Reads BER-TLV from offset on into tag -> value, both upper-case hex; a constructed tag's
     * value is not opened, the values of a repeated tag are joined by ",".
     */
    public static Hashtable<String, String> tlv(byte[] data, int offset) {
        Hashtable<String, String> tags = new Hashtable<String, String>();
        int i = offset;
        while (i < data.length) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while ((data[i++] & 0x80) != 0) {
                }
            }
            String tag = hex(Arrays.copyOfRange(data, start, i));
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int n = 0; n < count; n++) {
                    length = length << 8 | (data[i++] & 0xFF);
                }
            }
            tags.merge(tag, hex(Arrays.copyOfRange(data, i, i + length)), (first, next) -> first + "," + next);
            i += length;
        }
        return tags;
    }

    /** Upper-case hex of the bytes. */
    static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
