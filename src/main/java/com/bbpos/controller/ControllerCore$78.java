package com.bbpos.controller;

import com.bbpos.delegate.types.CheckCardMode;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Check-card request. The delegate gets every non-null argument by name. The direct command
 * carries only the sequence, order ID and random number; the timeout, mode, keys and amount are
 * dropped on that path.
 */
final class ControllerCore$78
implements Runnable {
    private final ControllerCore core;
    private final CheckCardMode val$checkCardMode;
    private final String val$checkCardTimeout;
    private final String val$orderID;
    private final String val$randomNumber;
    private final String val$encPinKey;
    private final String val$encDataKey;
    private final String val$encMacKey;
    private final String val$amount;
    private final int val$sequence;

    ControllerCore$78(ControllerCore controllerCore, CheckCardMode checkCardMode, String checkCardTimeout, String orderID, String randomNumber, String encPinKey, String encDataKey, String encMacKey, String amount, int sequence) {
        this.core = controllerCore;
        this.val$checkCardMode = checkCardMode;
        this.val$checkCardTimeout = checkCardTimeout;
        this.val$orderID = orderID;
        this.val$randomNumber = randomNumber;
        this.val$encPinKey = encPinKey;
        this.val$encDataKey = encDataKey;
        this.val$encMacKey = encMacKey;
        this.val$amount = amount;
        this.val$sequence = sequence;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
            if (this.val$checkCardMode != null) {
                hashtable.put("checkCardMode", this.val$checkCardMode);
            }
            if (this.val$checkCardTimeout != null) {
                hashtable.put("checkCardTimeout", this.val$checkCardTimeout);
            }
            if (this.val$orderID != null) {
                hashtable.put("orderID", this.val$orderID);
            }
            if (this.val$randomNumber != null) {
                hashtable.put("randomNumber", this.val$randomNumber);
            }
            if (this.val$encPinKey != null) {
                hashtable.put("encPinKey", this.val$encPinKey);
            }
            if (this.val$encDataKey != null) {
                hashtable.put("encDataKey", this.val$encDataKey);
            }
            if (this.val$encMacKey != null) {
                hashtable.put("encMacKey", this.val$encMacKey);
            }
            if (this.val$amount != null) {
                hashtable.put("amount", this.val$amount);
            }
            ControllerCore.delegate.checkCard(hashtable);
            return;
        }
        // The session is reset before the frame is built.
        ControllerCore.sessionState.reset();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Protocol.headerByte);
        // The sequence is written as two big-endian bytes, keeping only the low 16 bits. For
        // example, 258 gives 0x01 0x02.
        byteArrayOutputStream.write(this.val$sequence >> 8);
        byteArrayOutputStream.write(this.val$sequence);
        // Each optional field is written as a length byte followed by its bytes, or a single 0 when absent.
        if (this.val$orderID != null) {
            byte[] orderIdData = HexUtil.hexToBytes(this.val$orderID);
            // write(int) keeps only the low 8 bits, so a field longer than 255 bytes gets a
            // wrapped length byte. A 4-byte ID is written as 04 followed by its 4 bytes.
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
        if (ControllerCore.sendCommand(new Command((byte)122, byteArrayOutputStream.toByteArray()))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
