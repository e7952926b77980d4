/*
 * Runnable that starts EMV processing. When the delegate is in use, it gathers the non-null
 * options, any pending amount and six key entries from tags into a Hashtable for startEmv.
 * Otherwise it writes the header byte and a mode byte, then picks the command and layout from the
 * firmware version. Command -122 is used when data is null or the firmware is below "070963", and
 * command -121 with data appended otherwise. A pending transaction type is folded into the frame
 * and then cleared, and a refused send reports DEVICE_BUSY.
 */
package com.bbpos.controller;

import com.bbpos.delegate.types.CheckCardMode;
import com.bbpos.delegate.types.EmvOption;
import com.bbpos.delegate.types.TransactionType;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class ControllerCore$82
implements Runnable {
    private final ControllerCore core;
    /**
     * Converted to the delegate's EmvOption on that path; on the device path it selects the mode
     * byte.
     */
    private final DeviceController.EmvOption mode;
    private final DeviceController.CheckCardMode checkMode;
    private final String terminalTime;
    private final String checkCardTimeout;
    private final String setAmountTimeout;
    private final String selectApplicationTimeout;
    private final String finalConfirmTimeout;
    private final String onlineProcessTimeout;
    private final String pinEntryTimeout;
    private final String orderID;
    private final String randomNumber;
    private final Object enableDisplayText;
    /**
     * Read only on the delegate path, for its six key entries.
     */
    private final Hashtable tags;
    /**
     * Whether this is null picks command -122 or -121 on firmware "070963" and later; below that
     * it is handed to storeStartEmvData instead of being sent.
     */
    private final byte[] data;
    /**
     * value1 to value5 go out as five two-byte big-endian numbers in the two newest layouts; a
     * negative value1 drops all ten bytes.
     */
    private final int value1;
    private final int value2;
    private final int value3;
    private final int value4;
    private final int value5;

    ControllerCore$82(ControllerCore controllerCore, DeviceController.EmvOption mode, DeviceController.CheckCardMode checkMode, String terminalTime, String checkCardTimeout, String setAmountTimeout, String selectApplicationTimeout, String finalConfirmTimeout, String onlineProcessTimeout, String pinEntryTimeout, String orderID, String randomNumber, Object enableDisplayText, Hashtable tags, byte[] data, int value1, int value2, int value3, int value4, int value5) {
        this.core = controllerCore;
        this.mode = mode;
        this.checkMode = checkMode;
        this.terminalTime = terminalTime;
        this.checkCardTimeout = checkCardTimeout;
        this.setAmountTimeout = setAmountTimeout;
        this.selectApplicationTimeout = selectApplicationTimeout;
        this.finalConfirmTimeout = finalConfirmTimeout;
        this.onlineProcessTimeout = onlineProcessTimeout;
        this.pinEntryTimeout = pinEntryTimeout;
        this.orderID = orderID;
        this.randomNumber = randomNumber;
        this.enableDisplayText = enableDisplayText;
        this.tags = tags;
        this.data = data;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            // Each entry is added only when present, since Hashtable refuses null values; the
            // delegate sees a missing key rather than a null.
            Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
            // A null conversion of mode or checkMode just leaves the key out, unlike the
            // transaction type below, which aborts.
            EmvOption emvOption = TypeConverter.toEmvOption(this.mode);
            if (emvOption != null) {
                hashtable.put("emvOption", emvOption);
            }
            CheckCardMode checkCardMode = TypeConverter.toCheckCardMode(this.checkMode);
            if (checkCardMode != null) {
                hashtable.put("checkCardMode", checkCardMode);
            }
            if (this.terminalTime != null) {
                hashtable.put("terminalTime", this.terminalTime);
            }
            if (this.checkCardTimeout != null) {
                hashtable.put("checkCardTimeout", this.checkCardTimeout);
            }
            if (this.setAmountTimeout != null) {
                hashtable.put("setAmountTimeout", this.setAmountTimeout);
            }
            if (this.selectApplicationTimeout != null) {
                hashtable.put("selectApplicationTimeout", this.selectApplicationTimeout);
            }
            if (this.finalConfirmTimeout != null) {
                hashtable.put("finalConfirmTimeout", this.finalConfirmTimeout);
            }
            if (this.onlineProcessTimeout != null) {
                hashtable.put("onlineProcessTimeout", this.onlineProcessTimeout);
            }
            if (this.pinEntryTimeout != null) {
                hashtable.put("pinEntryTimeout", this.pinEntryTimeout);
            }
            if (this.orderID != null) {
                hashtable.put("orderID", this.orderID);
            }
            if (this.randomNumber != null) {
                hashtable.put("randomNumber", this.randomNumber);
            }
            if (this.enableDisplayText != null) {
                hashtable.put("enableDisplayText", this.enableDisplayText);
            }
            // A pending amount is copied from the shared static fields, then reset to "0", "0",
            // null and "", so it is used at most once. An unconvertible transaction type reports
            // INPUT_INVALID before anything is copied or cleared, and startEmv is not called.
            if (ControllerCore.transactionType != null) {
                TransactionType transactionType = TypeConverter.toTransactionType(ControllerCore.transactionType);
                if (transactionType == null) {
                    this.core.onError(DeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                hashtable.put("transactionType", transactionType);
                hashtable.put("currencyCode", ControllerCore.currencyCode);
                hashtable.put("amount", ControllerCore.amount);
                hashtable.put("cashbackAmount", ControllerCore.cashbackAmount);
                ControllerCore.amount = "0";
                ControllerCore.cashbackAmount = "0";
                ControllerCore.setTransactionType(null);
                ControllerCore.currencyCode = "";
            }
            // tags must not be null. Only these six keys are copied; any other keys are
            // ignored.
            if (this.tags.containsKey("encOnlineMessageTags")) {
                hashtable.put("encOnlineMessageTags", this.tags.get("encOnlineMessageTags"));
            }
            if (this.tags.containsKey("encBatchDataTags")) {
                hashtable.put("encBatchDataTags", this.tags.get("encBatchDataTags"));
            }
            if (this.tags.containsKey("encReversalDataTags")) {
                hashtable.put("encReversalDataTags", this.tags.get("encReversalDataTags"));
            }
            if (this.tags.containsKey("encPinKey")) {
                hashtable.put("encPinKey", this.tags.get("encPinKey"));
            }
            if (this.tags.containsKey("encDataKey")) {
                hashtable.put("encDataKey", this.tags.get("encDataKey"));
            }
            if (this.tags.containsKey("encMacKey")) {
                hashtable.put("encMacKey", this.tags.get("encMacKey"));
            }
            ControllerCore.delegate.startEmv(hashtable);
            return;
        }
        ControllerCore.sessionState.reset();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Protocol.headerByte);
        // Any mode other than START, including null, writes 1.
        if (this.mode == DeviceController.EmvOption.START) {
            byteArrayOutputStream.write(0);
        } else {
            byteArrayOutputStream.write(1);
        }
        // The command layout depends on the device firmware version.
        if (ControllerCore.compareVersion(ControllerCore.firmwareVersion, HexUtil.hexToBytes("070963")) < 0) {
            ControllerCore.storeStartEmvData(this.data);
            // For example, with mode START the payload is just the header byte and 0.
            if (ControllerCore.sendCommand(new Command((byte)-122, byteArrayOutputStream.toByteArray()))) return;
        } else if (ControllerCore.compareVersion(ControllerCore.firmwareVersion, HexUtil.hexToBytes("070963")) >= 0 && ControllerCore.compareVersion(ControllerCore.firmwareVersion, HexUtil.hexToBytes("070B61")) < 0) {
            if (this.data == null) {
                // In this range, a null data sends only header and mode with -122 and, unlike the
                // lower range, stores nothing.
                if (ControllerCore.sendCommand(new Command((byte)-122, byteArrayOutputStream.toByteArray()))) return;
            } else {
                byteArrayOutputStream.write(this.data, 0, this.data.length);
                // The byte after data flags a pending amount: 1 followed by buildAmountData's
                // bytes, or 0 alone. The amount fields and pending flag are cleared while
                // building, before sendCommand, so a DEVICE_BUSY failure still leaves them
                // cleared.
                if (ControllerCore.transactionType != null) {
                    byteArrayOutputStream.write(1);
                    byte[] amountData = ControllerCore.buildAmountData();
                    byteArrayOutputStream.write(amountData, 0, amountData.length);
                    ControllerCore.amount = "0";
                    ControllerCore.cashbackAmount = "0";
                    ControllerCore.setTransactionType(null);
                    ControllerCore.currencyCode = "";
                    ControllerCore.setAmountPending(false);
                } else {
                    byteArrayOutputStream.write(0);
                }
                // Here -121 carries header, mode, data and the amount flag with any amount bytes,
                // but no values, order ID or random number.
                if (ControllerCore.sendCommand(new Command((byte)-121, byteArrayOutputStream.toByteArray()))) return;
            }
        } else if (ControllerCore.compareVersion(ControllerCore.firmwareVersion, HexUtil.hexToBytes("070B61")) >= 0 && ControllerCore.compareVersion(ControllerCore.firmwareVersion, HexUtil.hexToBytes("070B63")) < 0) {
            if (this.data == null) {
                ControllerCore.storeStartEmvData(this.data);
                if (ControllerCore.sendCommand(new Command((byte)-122, byteArrayOutputStream.toByteArray()))) return;
            } else {
                byteArrayOutputStream.write(this.data, 0, this.data.length);
                if (ControllerCore.transactionType != null) {
                    byteArrayOutputStream.write(1);
                    byte[] amountData = ControllerCore.buildAmountData();
                    byteArrayOutputStream.write(amountData, 0, amountData.length);
                    ControllerCore.amount = "0";
                    ControllerCore.cashbackAmount = "0";
                    ControllerCore.setTransactionType(null);
                    ControllerCore.currencyCode = "";
                    ControllerCore.setAmountPending(false);
                } else {
                    byteArrayOutputStream.write(0);
                }
                // Each value goes out high byte then low byte, so value1 = 300 writes 0x01 0x2C;
                // values above 65535 keep only their low 16 bits.
                if (this.value1 >= 0) {
                    byteArrayOutputStream.write(this.value1 >> 8 & 255);
                    byteArrayOutputStream.write(this.value1 & 255);
                    byteArrayOutputStream.write(this.value2 >> 8 & 255);
                    byteArrayOutputStream.write(this.value2 & 255);
                    byteArrayOutputStream.write(this.value3 >> 8 & 255);
                    byteArrayOutputStream.write(this.value3 & 255);
                    byteArrayOutputStream.write(this.value4 >> 8 & 255);
                    byteArrayOutputStream.write(this.value4 & 255);
                    byteArrayOutputStream.write(this.value5 >> 8 & 255);
                    byteArrayOutputStream.write(this.value5 & 255);
                }
                // Compared with the previous range, this frame appends the five values when value1
                // is not negative, still with no order ID or random number.
                if (ControllerCore.sendCommand(new Command((byte)-121, byteArrayOutputStream.toByteArray()))) return;
            }
        } else if (ControllerCore.compareVersion(ControllerCore.firmwareVersion, HexUtil.hexToBytes("070B63")) >= 0) {
            // On "070B63" and later, a null data still sends command -122, but now with the
            // optional values and the length-prefixed order ID and random number after header and
            // mode.
            if (this.data == null) {
                ControllerCore.storeStartEmvData(this.data);
                // No data or amount flag precedes the values in this layout.
                if (this.value1 >= 0) {
                    byteArrayOutputStream.write(this.value1 >> 8 & 255);
                    byteArrayOutputStream.write(this.value1 & 255);
                    byteArrayOutputStream.write(this.value2 >> 8 & 255);
                    byteArrayOutputStream.write(this.value2 & 255);
                    byteArrayOutputStream.write(this.value3 >> 8 & 255);
                    byteArrayOutputStream.write(this.value3 & 255);
                    byteArrayOutputStream.write(this.value4 >> 8 & 255);
                    byteArrayOutputStream.write(this.value4 & 255);
                    byteArrayOutputStream.write(this.value5 >> 8 & 255);
                    byteArrayOutputStream.write(this.value5 & 255);
                }
                // A length byte precedes each field, and a lone 0 marks it absent; with value1
                // negative and neither field, the frame is header, mode, 0, 0.
                if (this.orderID != null) {
                    byte[] orderIdData = HexUtil.hexToBytes(this.orderID);
                    byteArrayOutputStream.write(orderIdData.length);
                    byteArrayOutputStream.write(orderIdData, 0, orderIdData.length);
                } else {
                    byteArrayOutputStream.write(0);
                }
                if (this.randomNumber != null) {
                    byte[] randomNumberData = HexUtil.hexToBytes(this.randomNumber);
                    byteArrayOutputStream.write(randomNumberData.length);
                    byteArrayOutputStream.write(randomNumberData, 0, randomNumberData.length);
                } else {
                    byteArrayOutputStream.write(0);
                }
                // Example: value1 = -1, an order ID decoding to 2 bytes and no random number give
                // header, mode, 0x02, the two bytes, 0x00.
                if (ControllerCore.sendCommand(new Command((byte)-122, byteArrayOutputStream.toByteArray()))) return;
            } else {
                // Example: 3 data bytes, no pending amount, value1 = -1, and no order ID or random
                // number give header, mode, the 3 bytes, 0, 0, 0, 0: nine bytes.
                byteArrayOutputStream.write(this.data, 0, this.data.length);
                if (ControllerCore.transactionType != null) {
                    byteArrayOutputStream.write(1);
                    byte[] amountData = ControllerCore.buildAmountData();
                    byteArrayOutputStream.write(amountData, 0, amountData.length);
                    ControllerCore.amount = "0";
                    ControllerCore.cashbackAmount = "0";
                    ControllerCore.setTransactionType(null);
                    ControllerCore.currencyCode = "";
                    ControllerCore.setAmountPending(false);
                } else {
                    byteArrayOutputStream.write(0);
                }
                // This layout adds a fixed 0 byte after the amount flag and before the values; the
                // "070B61" range does not write it.
                byteArrayOutputStream.write(0);
                if (this.value1 >= 0) {
                    byteArrayOutputStream.write(this.value1 >> 8 & 255);
                    byteArrayOutputStream.write(this.value1 & 255);
                    byteArrayOutputStream.write(this.value2 >> 8 & 255);
                    byteArrayOutputStream.write(this.value2 & 255);
                    byteArrayOutputStream.write(this.value3 >> 8 & 255);
                    byteArrayOutputStream.write(this.value3 & 255);
                    byteArrayOutputStream.write(this.value4 >> 8 & 255);
                    byteArrayOutputStream.write(this.value4 & 255);
                    byteArrayOutputStream.write(this.value5 >> 8 & 255);
                    byteArrayOutputStream.write(this.value5 & 255);
                }
                // Order ID and random number follow the values in the same length-prefixed form as
                // the null-data case.
                if (this.orderID != null) {
                    byte[] orderIdData = HexUtil.hexToBytes(this.orderID);
                    byteArrayOutputStream.write(orderIdData.length);
                    byteArrayOutputStream.write(orderIdData, 0, orderIdData.length);
                } else {
                    byteArrayOutputStream.write(0);
                }
                if (this.randomNumber != null) {
                    byte[] randomNumberData = HexUtil.hexToBytes(this.randomNumber);
                    byteArrayOutputStream.write(randomNumberData.length);
                    byteArrayOutputStream.write(randomNumberData, 0, randomNumberData.length);
                } else {
                    byteArrayOutputStream.write(0);
                }
                if (ControllerCore.sendCommand(new Command((byte)-121, byteArrayOutputStream.toByteArray()))) return;
            }
        } else {
            // Reached only when none of the four range tests hold; UNKNOWN is reported and nothing
            // is sent.
            this.core.onError(DeviceController.Error.UNKNOWN, "");
            return;
        }
        // Reached when the chosen branch's sendCommand returned false.
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
