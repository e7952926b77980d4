package com.bbpos.controller;

import com.bbpos.delegate.ControllerDelegate;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Engine of the legacy reader drivers. Its tasks (ControllerCore$N) read and write the state
 * below and send their commands through sendCommand.
 */
public class ControllerCore {
    /** When true, the tasks pass their requests to the delegate instead of the wire. */
    static boolean useDelegate;
    static ControllerDelegate delegate;
    static final SessionState sessionState = new SessionState();
    static final Callbacks callbacks = new Callbacks();

    static boolean apduResponseReceived;
    static boolean command44Variant;

    /** Hex parts of a type-27 transfer and the index of the next one to send. */
    static String[] type27Parts;
    static int type27Index;
    /** Hex parts of a type-33 transfer, the index of the current one, and the whole payload. */
    static String[] type33Parts;
    static int type33Index;
    static String type33Payload;

    /** Pending amount values; see buildAmountData. */
    static String amount = "0";
    static String cashbackAmount = "0";
    static String currencyCode = "";
    static DeviceController.TransactionType transactionType;
    static boolean amountPending;

    /** Firmware version of the connected device, e.g. 07 0B 63. */
    static byte[] firmwareVersion;
    /** Start-EMV data kept back for firmware that does not take it in the start command. */
    static byte[] startEmvData;

    /**
     * @return whether the controller can run a task now
     */
    boolean isReady() {
        return false;
    }

    /**
     * Reports an error of a task.
     */
    void onError(DeviceController.Error error, String message) {
    }

    /**
     * Sends a command to the device.
     *
     * @return false when the device is busy
     */
    static boolean sendCommand(Command command) {
        return false;
    }

    static void setTransactionType(DeviceController.TransactionType type) {
        transactionType = type;
    }

    static void setAmountPending(boolean pending) {
        amountPending = pending;
    }

    static void storeStartEmvData(byte[] data) {
        startEmvData = data;
    }

    /**
     * Compares two versions byte by byte as unsigned values; when one is a prefix of the other,
     * the shorter is smaller.
     *
     * @return negative, zero or positive as fw is below, equal to or above ref
     */
    static int compareVersion(byte[] fw, byte[] ref) {
        int length = Math.min(fw.length, ref.length);
        for (int i = 0; i < length; ++i) {
            int diff = (fw[i] & 0xFF) - (ref[i] & 0xFF);
            if (diff != 0) {
                return diff;
            }
        }
        return fw.length - ref.length;
    }

    /**
     * Builds the amount payload from the pending values, 15 bytes:
     * amount and cashbackAmount, each 6-byte BCD of the value with the decimal point removed
     * ("12.50" gives 00 00 00 00 12 50); currencyCode as 2-byte BCD ("643" gives 06 43); one byte
     * with the ordinal of transactionType. A null or empty value is written as zeros, a null type
     * as 00.
     */
    static byte[] buildAmountData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] amountBcd = toBcd(amount, 6);
        out.write(amountBcd, 0, amountBcd.length);
        byte[] cashbackBcd = toBcd(cashbackAmount, 6);
        out.write(cashbackBcd, 0, cashbackBcd.length);
        byte[] currencyBcd = toBcd(currencyCode, 2);
        out.write(currencyBcd, 0, currencyBcd.length);
        out.write(transactionType == null ? 0 : transactionType.ordinal());
        return out.toByteArray();
    }

    /**
     * Right-aligned BCD of the digits of value (a '.' is skipped) in size bytes; digits that do
     * not fit are dropped from the left.
     */
    private static byte[] toBcd(String value, int size) {
        byte[] bcd = new byte[size];
        if (value == null) {
            return bcd;
        }
        String digits = value.replace(".", "");
        for (int i = 0; i < 2 * size && i < digits.length(); ++i) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            int index = size - 1 - i / 2;
            bcd[index] = (byte)(bcd[index] | (i % 2 == 0 ? digit : digit << 4));
        }
        return bcd;
    }

    /** State of the current device session. */
    static final class SessionState {
        /** Reply bytes gathered in the current session. */
        final ByteArrayOutputStream reply = new ByteArrayOutputStream();

        /** Starts a new session by clearing the gathered reply. */
        void reset() {
            reply.reset();
        }
    }

    /** Callbacks waiting to be delivered. */
    static final class Callbacks {
        final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();

        /** Runs the queued callbacks in order until the queue is empty. */
        void dispatch() {
            Runnable callback;
            while ((callback = queue.poll()) != null) {
                callback.run();
            }
        }
    }
}
