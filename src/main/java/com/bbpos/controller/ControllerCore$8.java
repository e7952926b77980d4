/*
 * Runnable that sends an APDU. The delegate gets apdu and apduLength in a Hashtable, while the
 * device path clears apduResponseReceived, resets session state and sends command 120 with a
 * two-byte length and the decoded APDU.
 */
package com.bbpos.controller;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class ControllerCore$8
implements Runnable {
    private final ControllerCore core;
    private final String apdu;
    private final int apduLength;

    ControllerCore$8(ControllerCore controllerCore, String apdu, int apduLength) {
        this.core = controllerCore;
        this.apdu = apdu;
        this.apduLength = apduLength;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
            hashtable.put("apdu", this.apdu);
            hashtable.put("apduLength", this.apduLength);
            ControllerCore.delegate.sendApdu(hashtable);
            return;
        }
        // Cleared before the send, so the flag reflects only a response that arrives after this
        // command.
        ControllerCore.apduResponseReceived = false;
        ControllerCore.sessionState.reset();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The length comes from apduLength as given, not from the decoded bytes; apduLength 5 is
        // written as 0x00 0x05.
        byteArrayOutputStream.write(this.apduLength >> 8);
        byteArrayOutputStream.write(this.apduLength);
        byte[] apduData = HexUtil.hexToBytes(this.apdu);
        byteArrayOutputStream.write(apduData, 0, apduData.length);
        if (ControllerCore.sendCommand(new Command((byte)120, byteArrayOutputStream.toByteArray()))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
