package com.bbpos.controller;

import com.bbpos.delegate.types.CheckCardMode;
import com.bbpos.delegate.types.EmvOption;
import com.bbpos.delegate.types.TransactionType;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Starts EMV processing. The delegate gets a table of non-null options. The direct path builds a
 * frame whose layout and command (-122 or -121) depend on firmwareVersion.
 */
final class ControllerCore$82
implements Runnable {
    private final ControllerCore core;
    private final DeviceController.EmvOption val$mode;
    private final DeviceController.CheckCardMode val$checkMode;
    private final String val$terminalTime;
    private final String val$checkCardTimeout;
    private final String val$setAmountTimeout;
    private final String val$selectApplicationTimeout;
    private final String val$finalConfirmTimeout;
    private final String val$onlineProcessTimeout;
    private final String val$pinEntryTimeout;
    private final String val$orderID;
    private final String val$randomNumber;
    private final Object val$enableDisplayText;
    private final Hashtable val$tags;
    private final byte[] val$data;
    private final int val$value1;
    private final int val$value2;
    private final int val$value3;
    private final int val$value4;
    private final int val$value5;

    ControllerCore$82(ControllerCore controllerCore, DeviceController.EmvOption mode, DeviceController.CheckCardMode checkMode, String terminalTime, String checkCardTimeout, String setAmountTimeout, String selectApplicationTimeout, String finalConfirmTimeout, String onlineProcessTimeout, String pinEntryTimeout, String orderID, String randomNumber, Object enableDisplayText, Hashtable tags, byte[] data, int value1, int value2, int value3, int value4, int value5) {
        this.core = controllerCore;
        this.val$mode = mode;
        this.val$checkMode = checkMode;
        this.val$terminalTime = terminalTime;
        this.val$checkCardTimeout = checkCardTimeout;
        this.val$setAmountTimeout = setAmountTimeout;
        this.val$selectApplicationTimeout = selectApplicationTimeout;
        this.val$finalConfirmTimeout = finalConfirmTimeout;
        this.val$onlineProcessTimeout = onlineProcessTimeout;
        this.val$pinEntryTimeout = pinEntryTimeout;
        this.val$orderID = orderID;
        this.val$randomNumber = randomNumber;
        this.val$enableDisplayText = enableDisplayText;
        this.val$tags = tags;
        this.val$data = data;
        this.val$value1 = value1;
        this.val$value2 = value2;
        this.val$value3 = value3;
        this.val$value4 = value4;
        this.val$value5 = value5;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
            // A converter may return null; the key is then left out of the table.
            EmvOption emvOption = TypeConverter.toEmvOption(this.val$mode);
            if (emvOption != null) {
                hashtable.put("emvOption", emvOption);
            }
            CheckCardMode checkCardMode = TypeConverter.toCheckCardMode(this.val$checkMode);
            if (checkCardMode != null) {
                hashtable.put("checkCardMode", checkCardMode);
            }
            if (this.val$terminalTime != null) {
                hashtable.put("terminalTime", this.val$terminalTime);
            }
            if (this.val$checkCardTimeout != null) {
                hashtable.put("checkCardTimeout", this.val$checkCardTimeout);
            }
            if (this.val$setAmountTimeout != null) {
                hashtable.put("setAmountTimeout", this.val$setAmountTimeout);
            }
            if (this.val$selectApplicationTimeout != null) {
                hashtable.put("selectApplicationTimeout", this.val$selectApplicationTimeout);
            }
            if (this.val$finalConfirmTimeout != null) {
                hashtable.put("finalConfirmTimeout", this.val$finalConfirmTimeout);
            }
            if (this.val$onlineProcessTimeout != null) {
                hashtable.put("onlineProcessTimeout", this.val$onlineProcessTimeout);
            }
            if (this.val$pinEntryTimeout != null) {
                hashtable.put("pinEntryTimeout", this.val$pinEntryTimeout);
            }
            if (this.val$orderID != null) {
                hashtable.put("orderID", this.val$orderID);
            }
            if (this.val$randomNumber != null) {
                hashtable.put("randomNumber", this.val$randomNumber);
            }
            if (this.val$enableDisplayText != null) {
                hashtable.put("enableDisplayText", this.val$enableDisplayText);
            }
            // A pending transaction type must convert. If it does not, INPUT_INVALID is reported,
            // nothing is sent, and the pending amount stays in place.
            if (ControllerCore.transactionType != null) {
                TransactionType transactionType = TypeConverter.toTransactionType(ControllerCore.transactionType);
                if (transactionType == null) {
                    this.core.onError(DeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                hashtable.put("transactionType", transactionType);
                // The pending amount, cashback, currency and type are handed over once and then
                // reset, so a later start does not resend them.
                hashtable.put("currencyCode", ControllerCore.currencyCode);
                hashtable.put("amount", ControllerCore.amount);
                hashtable.put("cashbackAmount", ControllerCore.cashbackAmount);
                ControllerCore.amount = "0";
                ControllerCore.cashbackAmount = "0";
                ControllerCore.setTransactionType(null);
                ControllerCore.currencyCode = "";
            }
            // val$tags must not be null. Only these six keys are copied; any other keys are
            // ignored.
            if (this.val$tags.containsKey("encOnlineMessageTags")) {
                hashtable.put("encOnlineMessageTags", this.val$tags.get("encOnlineMessageTags"));
            }
            if (this.val$tags.containsKey("encBatchDataTags")) {
                hashtable.put("encBatchDataTags", this.val$tags.get("encBatchDataTags"));
            }
            if (this.val$tags.containsKey("encReversalDataTags")) {
                hashtable.put("encReversalDataTags", this.val$tags.get("encReversalDataTags"));
            }
            if (this.val$tags.containsKey("encPinKey")) {
                hashtable.put("encPinKey", this.val$tags.get("encPinKey"));
            }
            if (this.val$tags.containsKey("encDataKey")) {
                hashtable.put("encDataKey", this.val$tags.get("encDataKey"));
            }
            if (this.val$tags.containsKey("encMacKey")) {
                hashtable.put("encMacKey", this.val$tags.get("encMacKey"));
            }
            ControllerCore.delegate.startEmv(hashtable);
            return;
        }
        // The session reset, header byte and mode byte are common to every firmware range.
        ControllerCore.sessionState.reset();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Protocol.headerByte);
        // START is written as 0. Every other option, null included, is written as 1.
        if (this.val$mode == DeviceController.EmvOption.START) {
            byteArrayOutputStream.write(0);
        } else {
            byteArrayOutputStream.write(1);
        }
        // The command layout depends on the device firmware version.
        if (ControllerCore.compareVersion(ControllerCore.firmwareVersion, HexUtil.hexToBytes("070963")) < 0) {
            // Below 070963 the data is stored through storeStartEmvData instead of being sent. The
            // frame holds only the header and mode.
            ControllerCore.storeStartEmvData(this.val$data);
            if (ControllerCore.sendCommand(new Command((byte)-122, byteArrayOutputStream.toByteArray()))) return;
        } else if (ControllerCore.compareVersion(ControllerCore.firmwareVersion, HexUtil.hexToBytes("070963")) >= 0 && ControllerCore.compareVersion(ControllerCore.firmwareVersion, HexUtil.hexToBytes("070B61")) < 0) {
            // Without data, the short -122 frame is sent. With data, -121 carries the data
            // followed by the amount block.
            if (this.val$data == null) {
                if (ControllerCore.sendCommand(new Command((byte)-122, byteArrayOutputStream.toByteArray()))) return;
            } else {
                byteArrayOutputStream.write(this.val$data, 0, this.val$data.length);
                if (ControllerCore.transactionType != null) {
                    // Amount block: a flag of 1 followed by buildAmountData when a transaction
                    // type is pending, otherwise a lone 0. The pending values are reset after they
                    // are written.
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
                if (ControllerCore.sendCommand(new Command((byte)-121, byteArrayOutputStream.toByteArray()))) return;
            }
        } else if (ControllerCore.compareVersion(ControllerCore.firmwareVersion, HexUtil.hexToBytes("070B61")) >= 0 && ControllerCore.compareVersion(ControllerCore.firmwareVersion, HexUtil.hexToBytes("070B63")) < 0) {
            // Behaves like the range above, except that the null data is also passed to
            // storeStartEmvData.
            if (this.val$data == null) {
                ControllerCore.storeStartEmvData(this.val$data);
                if (ControllerCore.sendCommand(new Command((byte)-122, byteArrayOutputStream.toByteArray()))) return;
            } else {
                byteArrayOutputStream.write(this.val$data, 0, this.val$data.length);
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
                // When value1 is negative, all five values are left out. Otherwise each goes out
                // as two big-endian bytes (low 16 bits only), 10 bytes in total. For example, 300
                // gives 0x01 0x2C.
                if (this.val$value1 >= 0) {
                    byteArrayOutputStream.write(this.val$value1 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value1 & 255);
                    byteArrayOutputStream.write(this.val$value2 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value2 & 255);
                    byteArrayOutputStream.write(this.val$value3 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value3 & 255);
                    byteArrayOutputStream.write(this.val$value4 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value4 & 255);
                    byteArrayOutputStream.write(this.val$value5 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value5 & 255);
                }
                // In this range the values follow the amount block directly, with no extra 0 byte.
                if (ControllerCore.sendCommand(new Command((byte)-121, byteArrayOutputStream.toByteArray()))) return;
            }
        } else if (ControllerCore.compareVersion(ControllerCore.firmwareVersion, HexUtil.hexToBytes("070B63")) >= 0) {
            if (this.val$data == null) {
                ControllerCore.storeStartEmvData(this.val$data);
                // From 070B63, even the -122 frame carries the optional values, then the order ID
                // and random number as length-prefixed fields. An absent field is written as a
                // single 0.
                if (this.val$value1 >= 0) {
                    byteArrayOutputStream.write(this.val$value1 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value1 & 255);
                    byteArrayOutputStream.write(this.val$value2 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value2 & 255);
                    byteArrayOutputStream.write(this.val$value3 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value3 & 255);
                    byteArrayOutputStream.write(this.val$value4 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value4 & 255);
                    byteArrayOutputStream.write(this.val$value5 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value5 & 255);
                }
                if (this.val$orderID != null) {
                    byte[] orderIdData = HexUtil.hexToBytes(this.val$orderID);
                    byteArrayOutputStream.write(orderIdData.length);
                    byteArrayOutputStream.write(orderIdData, 0, orderIdData.length);
                } else {
                    byteArrayOutputStream.write(0);
                }
                if (this.val$randomNumber != null) {
                    byte[] randomNumberData = HexUtil.hexToBytes(this.val$randomNumber);
                    byteArrayOutputStream.write(randomNumberData.length);
                    byteArrayOutputStream.write(randomNumberData, 0, randomNumberData.length);
                } else {
                    byteArrayOutputStream.write(0);
                }
                if (ControllerCore.sendCommand(new Command((byte)-122, byteArrayOutputStream.toByteArray()))) return;
            } else {
                byteArrayOutputStream.write(this.val$data, 0, this.val$data.length);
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
                // This extra 0 byte appears only from 070B63, between the amount block and the
                // values.
                byteArrayOutputStream.write(0);
                if (this.val$value1 >= 0) {
                    byteArrayOutputStream.write(this.val$value1 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value1 & 255);
                    byteArrayOutputStream.write(this.val$value2 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value2 & 255);
                    byteArrayOutputStream.write(this.val$value3 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value3 & 255);
                    byteArrayOutputStream.write(this.val$value4 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value4 & 255);
                    byteArrayOutputStream.write(this.val$value5 >> 8 & 255);
                    byteArrayOutputStream.write(this.val$value5 & 255);
                }
                if (this.val$orderID != null) {
                    byte[] orderIdData = HexUtil.hexToBytes(this.val$orderID);
                    byteArrayOutputStream.write(orderIdData.length);
                    byteArrayOutputStream.write(orderIdData, 0, orderIdData.length);
                } else {
                    byteArrayOutputStream.write(0);
                }
                if (this.val$randomNumber != null) {
                    byte[] randomNumberData = HexUtil.hexToBytes(this.val$randomNumber);
                    byteArrayOutputStream.write(randomNumberData.length);
                    byteArrayOutputStream.write(randomNumberData, 0, randomNumberData.length);
                } else {
                    byteArrayOutputStream.write(0);
                }
                if (ControllerCore.sendCommand(new Command((byte)-121, byteArrayOutputStream.toByteArray()))) return;
            }
        } else {
            // Reported as UNKNOWN rather than busy. This runs only when none of the version
            // comparisons above holds.
            this.core.onError(DeviceController.Error.UNKNOWN, "");
            return;
        }
        // Every branch that attempted a send and failed ends here.
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
