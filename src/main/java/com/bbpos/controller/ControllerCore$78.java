/*
 * Runnable that starts a card check. When the delegate is in use, each non-null argument goes into
 * a Hashtable under its own name and is passed to checkCard. Otherwise session state is reset and
 * command 122 is sent with the header byte, a two-byte sequence, and the order ID and random
 * number, each length-prefixed. A refused send reports DEVICE_BUSY.
 */
package com.bbpos.controller;

import com.bbpos.delegate.types.CheckCardMode;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class ControllerCore$78
implements Runnable {
    private final ControllerCore core;
    /**
     * checkCardMode, checkCardTimeout, the three key strings and amount reach only the delegate;
     * the device frame never carries them.
     */
    private final CheckCardMode checkCardMode;
    private final String checkCardTimeout;
    private final String orderID;
    private final String randomNumber;
    private final String encPinKey;
    private final String encDataKey;
    private final String encMacKey;
    private final String amount;
    private final int sequence;

    ControllerCore$78(ControllerCore controllerCore, CheckCardMode checkCardMode, String checkCardTimeout, String orderID, String randomNumber, String encPinKey, String encDataKey, String encMacKey, String amount, int sequence) {
        this.core = controllerCore;
        this.checkCardMode = checkCardMode;
        this.checkCardTimeout = checkCardTimeout;
        this.orderID = orderID;
        this.randomNumber = randomNumber;
        this.encPinKey = encPinKey;
        this.encDataKey = encDataKey;
        this.encMacKey = encMacKey;
        this.amount = amount;
        this.sequence = sequence;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            // Absent arguments are left out of the table rather than stored, since Hashtable
            // refuses null values; the delegate sees a missing key.
            Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
            if (this.checkCardMode != null) {
                hashtable.put("checkCardMode", this.checkCardMode);
            }
            if (this.checkCardTimeout != null) {
                hashtable.put("checkCardTimeout", this.checkCardTimeout);
            }
            if (this.orderID != null) {
                hashtable.put("orderID", this.orderID);
            }
            if (this.randomNumber != null) {
                hashtable.put("randomNumber", this.randomNumber);
            }
            if (this.encPinKey != null) {
                hashtable.put("encPinKey", this.encPinKey);
            }
            if (this.encDataKey != null) {
                hashtable.put("encDataKey", this.encDataKey);
            }
            if (this.encMacKey != null) {
                hashtable.put("encMacKey", this.encMacKey);
            }
            if (this.amount != null) {
                hashtable.put("amount", this.amount);
            }
            ControllerCore.delegate.checkCard(hashtable);
            return;
        }
        // The reset happens only on the device path; the delegate path has already returned.
        ControllerCore.sessionState.reset();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Protocol.headerByte);
        // The sequence is written big-endian, and write keeps only the low 8 bits of each int, so
        // 300 (0x012C) gives 0x01 then 0x2C, and values above 65535 lose their upper bits.
        byteArrayOutputStream.write(this.sequence >> 8);
        byteArrayOutputStream.write(this.sequence);
        // Each optional field is written as a length byte followed by its bytes, or a single 0 when absent.
        if (this.orderID != null) {
            // Example: an order ID decoding to 2 bytes and no random number give header, two
            // sequence bytes, 0x02, the two bytes, 0x00: seven bytes.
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
        if (ControllerCore.sendCommand(new Command((byte)122, byteArrayOutputStream.toByteArray()))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
