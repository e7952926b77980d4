package com.bbpos.controller;

import com.bbpos.delegate.ControllerDelegate;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

    /** Firmware version of the connected device, e.g. 07 0B 63; null until it reports it. */
    static byte[] firmwareVersion;
    /** Whether the device info asked for is the engine's own (see knowFirmware). */
    private static boolean firmwareQuery;
    /** Start-EMV data kept back for firmware that does not take it in the start command. */
    static byte[] startEmvData;

    /** The link the commands go out on, and the core whose driver opened it. */
    private static Link link;
    private static ControllerCore active;
    /** Whether a command sent on the link still waits for its ACK. */
    private static boolean awaitingReply;
    /** How long a command waits for its ACK, and a command sent meanwhile for that ACK. */
    private static final long REPLY_TIMEOUT = 3000;
    /** The number of commands sent, so that a reply timeout knows its command. */
    private static int commandsSent;
    private static final Object LOCK = new Object();
    /** Where frames of other types than ACK and EVENT go. */
    private static volatile FrameReceiver frameReceiver;
    private static final ExecutorService tasks = Executors.newSingleThreadExecutor(ControllerCore::daemon);
    private static final ExecutorService callbackThread = Executors.newSingleThreadExecutor(ControllerCore::daemon);
    private static final ScheduledExecutorService replyTimer = Executors.newSingleThreadScheduledExecutor(ControllerCore::daemon);

    private final Events events;

    /**
     * Where a driver's link writes the frames: the Bluetooth socket or the audio tone writer.
     */
    public interface Link {
        void write(byte[] frame) throws IOException;
    }

    /**
     * Receives the frames of the types this engine does not read (com.bbpos.command.CommLink's
     * replies), on the thread that read them.
     */
    public interface FrameReceiver {
        void onFrame(byte type, byte code, byte[] body);
    }

    /**
     * What the device reports, decoded, for the driver that owns the core. Values are the names in
     * the Protocol tables; the driver maps them to its own enums. They arrive on the callback
     * thread, in order.
     */
    public interface Events {
        void onAcknowledged(int code);

        void onError(String error);

        void onWaitingForCard(String mode);

        void onCheckCardResult(String result, Hashtable<String, String> data);

        void onCancelCheckCardResult(boolean cancelled);

        void onDeviceInfo(Hashtable<String, String> info);

        /** An event without data: one of the Protocol REQUEST_ codes. */
        void onRequest(int event);

        void onSelectApplication(ArrayList<String> applications);

        void onOnlineProcess(String tlv);

        void onBatchData(String tlv);

        void onTransactionResult(String result, Hashtable<String, String> data);

        void onPinEntryResult(String result, Hashtable<String, String> data);

        void onBatteryLow(String status);

        void onPowerDown();

        /** Answers to commands of the audio reader's driver; other drivers do not send them. */
        default void onEncryptDataResult(String encryptedData, String ksn) {
        }

        /** The card's TLV (hex), only the PAN (5A) for getEmvCardNumber; null without a chip card. */
        default void onEmvCardData(String tlv) {
        }

        default void onApduResult(String apdu) {
        }
    }

    public ControllerCore(Events events) {
        this.events = events;
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "ControllerCore");
        thread.setDaemon(true);
        return thread;
    }

    /** Makes this core's driver the one the link belongs to; the device's firmware is not known yet. */
    public void open(Link newLink) {
        synchronized (LOCK) {
            link = newLink;
            active = this;
            awaitingReply = false;
            firmwareVersion = null;
            LOCK.notifyAll();
        }
    }

    /** Drops the link if this core's driver opened it. */
    public void close() {
        synchronized (LOCK) {
            if (active == this) {
                link = null;
            }
        }
    }

    /** Forgets a command still waiting for its reply and any pending amount. */
    public void reset() {
        synchronized (LOCK) {
            awaitingReply = false;
            LOCK.notifyAll();
        }
        amount = "0";
        cashbackAmount = "0";
        setTransactionType(null);
        currencyCode = "";
        setAmountPending(false);
    }

    /**
     * @return whether this core's driver holds the open link
     */
    boolean isReady() {
        synchronized (LOCK) {
            return link != null && active == this;
        }
    }

    /**
     * Reports an error of a task to the driver, on the callback thread.
     */
    void onError(DeviceController.Error error, String message) {
        post(() -> events.onError(error.name()));
    }

    /** Queues a callback and has the callback thread deliver the queue. */
    public void post(Runnable callback) {
        callbacks.queue.add(callback);
        callbackThread.execute(new ControllerCore$56(this));
    }

    /** Runs a task on the task thread, one at a time. */
    private void run(Runnable task) {
        tasks.execute(task);
    }

    /**
     * Writes the command's frame to the open link, once a command sent earlier has its reply. A
     * command whose reply does not come within REPLY_TIMEOUT frees the link and is reported as
     * TIMEOUT.
     *
     * @return false when no link is open, the write fails, or the device is busy: the command
     *         sent earlier still waits for its reply after REPLY_TIMEOUT
     */
    static boolean sendCommand(Command command) {
        synchronized (LOCK) {
            awaitLocked(() -> !awaitingReply);
            if (awaitingReply || link == null) {
                return false;
            }
            try {
                link.write(Protocol.frame(Protocol.COMMAND, command.getCode(), command.getPayload()));
            } catch (IOException e) {
                return false;
            }
            awaitingReply = true;
            int number = ++commandsSent;
            replyTimer.schedule(() -> onReplyTimeout(number), REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
            return true;
        }
    }

    /** Waits, holding LOCK, until the condition holds or REPLY_TIMEOUT has passed. */
    private static void awaitLocked(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + REPLY_TIMEOUT;
        for (long left = REPLY_TIMEOUT; !condition.getAsBoolean() && left > 0; left = end - System.currentTimeMillis()) {
            try {
                LOCK.wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The reply to the numbered command did not come in time, if it still waits for it. */
    private static void onReplyTimeout(int number) {
        ControllerCore core;
        synchronized (LOCK) {
            if (!awaitingReply || number != commandsSent) {
                return;
            }
            awaitingReply = false;
            LOCK.notifyAll();
            core = active;
        }
        core.onError(DeviceController.Error.TIMEOUT, "");
    }

    /**
     * Writes a frame of the given type on the open link, outside the ACK wait of sendCommand
     * (entry used by com.bbpos.command.CommLink).
     *
     * @return false when no link is open or the write fails
     */
    public static boolean writeFrame(byte type, byte code, byte[] body) {
        synchronized (LOCK) {
            if (link == null) {
                return false;
            }
            try {
                link.write(Protocol.frame(type, code, body));
            } catch (IOException e) {
                return false;
            }
            return true;
        }
    }

    /** Sets where the frames of other types than ACK and EVENT go; null drops them. */
    public static void setFrameReceiver(FrameReceiver receiver) {
        frameReceiver = receiver;
    }

    /**
     * Receive path for a frame that passed its checks: an ACK ends the wait for a reply, an event
     * is decoded for the driver of the open link, a frame of another type goes to the frame
     * receiver.
     */
    public static void onPacket(byte type, byte code, byte[] body) {
        ControllerCore core;
        synchronized (LOCK) {
            core = active;
            if (type == Protocol.ACK) {
                awaitingReply = false;
                LOCK.notifyAll();
            }
        }
        if (core == null) {
            return;
        }
        if (type == Protocol.ACK) {
            String error = Protocol.ACK_ERRORS[body[0]];
            if (error == null && code == 118 && type27Parts != null && type27Index < type27Parts.length) {
                // The next part of a type-27 transfer goes out on the reply to the one before.
                core.run(new ControllerCore$81(core));
            }
            core.post(() -> {
                if (error == null) {
                    core.events.onAcknowledged(code & 0xFF);
                } else {
                    core.events.onError(error);
                }
            });
        } else if (type == Protocol.EVENT) {
            sessionState.reply.write(body, 0, body.length);
            core.post(() -> core.onEvent(code, body));
        } else {
            FrameReceiver receiver = frameReceiver;
            if (receiver != null) {
                receiver.onFrame(type, code, body);
            }
        }
    }

    /** Receive path for a four-byte device message. */
    public static void onDeviceMessage(byte code, byte value) {
        ControllerCore core = active;
        if (core == null) {
            return;
        }
        if (code == Protocol.BATTERY_LOW) {
            core.post(() -> core.events.onBatteryLow(Protocol.BATTERY_STATUSES[value]));
        } else if (code == Protocol.POWER_DOWN) {
            core.post(core.events::onPowerDown);
        }
    }

    private void onEvent(int code, byte[] body) {
        switch (code) {
        case Protocol.WAITING_FOR_CARD:
            events.onWaitingForCard(Protocol.CARD_MODES[body[0]]);
            break;
        case Protocol.CHECK_CARD_RESULT:
            events.onCheckCardResult(Protocol.CHECK_CARD_RESULTS[body[0]], Protocol.keyValues(body, 1));
            break;
        case Protocol.CANCEL_CHECK_CARD_RESULT:
            events.onCancelCheckCardResult(body[0] != 0);
            break;
        case Protocol.REQUEST_SET_AMOUNT:
            // An amount kept pending by startEmv answers the request without the driver.
            if (amountPending) {
                run(new ControllerCore$51(this));
            } else {
                events.onRequest(code);
            }
            break;
        case Protocol.DEVICE_INFO:
            Hashtable<String, String> info = Protocol.keyValues(body, 0);
            synchronized (LOCK) {
                if (info.containsKey("firmwareVersion")) {
                    firmwareVersion = HexUtil.hexToBytes(info.get("firmwareVersion"));
                }
                LOCK.notifyAll();
                if (firmwareQuery) {
                    firmwareQuery = false;
                    break;
                }
            }
            events.onDeviceInfo(info);
            break;
        case Protocol.REQUEST_SELECT_APPLICATION:
            events.onSelectApplication(Protocol.names(body));
            break;
        case Protocol.REQUEST_ONLINE_PROCESS:
            events.onOnlineProcess(Protocol.hex(body));
            break;
        case Protocol.BATCH_DATA:
            events.onBatchData(Protocol.hex(body));
            break;
        case Protocol.TRANSACTION_RESULT:
            events.onTransactionResult(Protocol.TRANSACTION_RESULTS[body[0]], Protocol.keyValues(body, 1));
            break;
        case Protocol.PIN_ENTRY_RESULT:
            events.onPinEntryResult(Protocol.PIN_ENTRY_RESULTS[body[0]], Protocol.keyValues(body, 1));
            break;
        case Protocol.ERROR:
            events.onError(Protocol.ERRORS[body[0]]);
            break;
        case Protocol.ENCRYPT_DATA_RESULT:
            // The parts of an APDU transfer (exchangeApdus) are answered too; only encryptData's count.
            if (type27Parts == null) {
                Hashtable<String, String> result = Protocol.keyValues(body, 0);
                events.onEncryptDataResult(result.get("encData"), result.get("ksn"));
            }
            break;
        case Protocol.EMV_CARD_DATA:
            String card = Protocol.hex(body);
            if (command44Variant) {
                String pan = Protocol.tlv(body, 0).get("5A");
                card = pan == null ? "" : String.format("5A%02X", pan.length() / 2) + pan;
            }
            events.onEmvCardData(body.length == 0 ? null : card);
            break;
        case Protocol.APDU_RESULT:
            events.onApduResult(Protocol.hex(body));
            break;
        default:
            events.onRequest(code);
        }
    }

    public void getDeviceInfo() {
        run(new ControllerCore$76(this));
    }

    /** Asks whether a device answers on the link; its ACK is the answer. */
    public void isDeviceHere() {
        run(new ControllerCore$79(this));
    }

    public void checkCard() {
        run(new ControllerCore$78(this, com.bbpos.delegate.types.CheckCardMode.SWIPE_OR_INSERT, null, null, null,
                null, null, null, null, 0));
    }

    public void startSwipe() {
        run(new ControllerCore$7(this));
    }

    public void cancelCheckCard() {
        run(new ControllerCore$6(this));
    }

    /** Starts EMV on the inserted card; the amount follows through setAmount. */
    public void startEmv(DeviceController.EmvOption option) {
        startEmv(new ControllerCore$82(this, option, null, null, null, null, null, null, null, null, null, null, null,
                new Hashtable<String, Object>(), null, -1, -1, -1, -1, -1));
    }

    /** Runs the start-EMV task once the firmware it builds its frame for is known. */
    private void startEmv(ControllerCore$82 task) {
        run(() -> {
            if (knowFirmware()) {
                task.run();
            }
        });
    }

    /**
     * Makes sure the firmware version of the device on the open link is known: if it is not, the
     * engine asks for the device info, which then does not reach the driver, and waits for it.
     *
     * @return false when the firmware stays unknown; the failed command was reported
     */
    private boolean knowFirmware() {
        if (firmwareVersion != null || !isReady()) {
            return true;
        }
        firmwareQuery = true;
        if (!sendCommand(new Command((byte) 8, new byte[] { Protocol.headerByte }))) {
            firmwareQuery = false;
            onError(DeviceController.Error.DEVICE_BUSY, "");
            return false;
        }
        synchronized (LOCK) {
            awaitLocked(() -> firmwareVersion != null);
            firmwareQuery = false;
            return firmwareVersion != null;
        }
    }

    /**
     * Starts EMV with the values of a command table, under the names ControllerCore$82 gives them;
     * with an "amount" and a transaction type, the amount, "cashbackAmount" and "currencyCode" are
     * kept pending and answer the device's request for the amount.
     */
    public void startEmv(DeviceController.EmvOption option, DeviceController.CheckCardMode checkCardMode,
            DeviceController.TransactionType transactionType, Hashtable<String, Object> data) {
        if (data.get("amount") != null && transactionType != null) {
            ControllerCore.amount = (String) data.get("amount");
            ControllerCore.cashbackAmount = (String) data.get("cashbackAmount");
            ControllerCore.currencyCode = (String) data.get("currencyCode");
            setTransactionType(transactionType);
            setAmountPending(true);
        }
        startEmv(new ControllerCore$82(this, option, checkCardMode, (String) data.get("terminalTime"),
                (String) data.get("checkCardTimeout"), (String) data.get("setAmountTimeout"),
                (String) data.get("selectApplicationTimeout"), (String) data.get("finalConfirmTimeout"),
                (String) data.get("onlineProcessTimeout"), (String) data.get("pinEntryTimeout"),
                (String) data.get("orderID"), (String) data.get("randomNumber"), data.get("enableDisplayText"),
                data, null, -1, -1, -1, -1, -1));
    }

    /** Keeps the amount as pending and sends it. */
    public void setAmount(String amount, String cashbackAmount, String currencyCode,
            DeviceController.TransactionType transactionType) {
        ControllerCore.amount = amount;
        ControllerCore.cashbackAmount = cashbackAmount;
        ControllerCore.currencyCode = currencyCode;
        setTransactionType(transactionType);
        setAmountPending(true);
        run(new ControllerCore$51(this));
    }

    public void selectApplication(int index) {
        run(new ControllerCore$83(this, index));
    }

    public void cancelSelectApplication() {
        run(new ControllerCore$84(this));
    }

    /** Sends the online result TLV (hex), or an empty answer for null. */
    public void sendOnlineProcessResult(String tlv) {
        run(new ControllerCore$2(this, tlv));
    }

    /** Sends the twelve digits yyMMddHHmmss, each pair as one byte. */
    public void sendTerminalTime(String terminalTime) {
        run(new ControllerCore$4(this, "terminalTime", HexUtil.hexToBytes(terminalTime)));
    }

    public void sendFinalConfirmResult(boolean confirmed) {
        run(new ControllerCore$5(this, confirmed));
    }

    public void sendServerConnectivity(boolean connected) {
        run(new ControllerCore$88(this, connected));
    }

    /** Asks the device for a PIN on its keypad. */
    public void startPinEntry(int timeout, String randomNumber) {
        run(new StartPinEntry(this, timeout, randomNumber));
    }

    public void cancelPinEntry() {
        run(new ControllerCore$86(this));
    }

    public void getEmvCardData() {
        run(new ControllerCore$10(this));
    }

    public void getEmvCardNumber() {
        run(new ControllerCore$11(this));
    }

    public void sendVerifyIDResult(boolean verified) {
        run(new ControllerCore$89(this, verified));
    }

    /** Sends one APDU (hex) with its length in bytes. */
    public void exchangeApdu(String apdu) {
        run(new ControllerCore$8(this, apdu, apdu.length() / 2));
    }

    /** Sends the data (hex) as a type-27 transfer of one part. */
    public void encryptData(String data) {
        run(new ControllerCore$9(this, data));
    }

    /** Sends the APDUs (hex) as the parts of a type-27 transfer, each on the reply to the one before. */
    public void exchangeApdus(String[] apdus) {
        type27Parts = apdus;
        type27Index = 0;
        run(new ControllerCore$81(this));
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
     * amount and cashbackAmount, each 6-byte BCD of the digits of the value ("12.50" and "12,50"
     * give 00 00 00 00 12 50); currencyCode as 2-byte BCD ("643" gives 06 43); one byte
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
     * Right-aligned BCD of the digits of value (anything else, such as a decimal separator, is
     * skipped) in size bytes; digits that do not fit are dropped from the left.
     */
    private static byte[] toBcd(String value, int size) {
        byte[] bcd = new byte[size];
        if (value == null) {
            return bcd;
        }
        String digits = value.replaceAll("[^0-9]", "");
        for (int i = 0; i < 2 * size && i < digits.length(); ++i) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            int index = size - 1 - i / 2;
            bcd[index] = (byte)(bcd[index] | (i % 2 == 0 ? digit : digit << 4));
        }
        return bcd;
    }

    /**
     * PIN entry on the device keypad: the timeout in seconds and the random number the PIN block
     * is built with. There is no delegate equivalent.
     */
    static final class StartPinEntry implements Runnable {
        private final ControllerCore core;
        private final int timeout;
        private final String randomNumber;

        StartPinEntry(ControllerCore core, int timeout, String randomNumber) {
            this.core = core;
            this.timeout = timeout;
            this.randomNumber = randomNumber;
        }

        @Override
        public void run() {
            if (!core.isReady()) {
                return;
            }
            if (useDelegate) {
                core.onError(DeviceController.Error.CMD_NOT_AVAILABLE, "");
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(timeout);
            byte[] random = HexUtil.hexToBytes(randomNumber);
            out.write(random, 0, random.length);
            if (sendCommand(new Command((byte) 11, out.toByteArray()))) return;
            core.onError(DeviceController.Error.DEVICE_BUSY, "");
        }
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
