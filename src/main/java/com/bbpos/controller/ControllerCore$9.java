/*
 * Runnable that sends the decoded text as one type-27 frame in command 118, using the same layout
 * ControllerCore$81 uses for stored parts: header, 27, 255, 0, 0, two-byte length, data.
 */
package com.bbpos.controller;

import java.io.ByteArrayOutputStream;

final class ControllerCore$9
implements Runnable {
    private final ControllerCore core;
    private final String text;

    ControllerCore$9(ControllerCore controllerCore, String text) {
        this.core = controllerCore;
        this.text = text;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendType27Data(this.text);
            return;
        }
        ControllerCore.sessionState.reset();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = HexUtil.hexToBytes(this.text);
        byteArrayOutputStream.write(Protocol.headerByte);
        byteArrayOutputStream.write(27);
        byteArrayOutputStream.write(255);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        // A 300-byte payload gives length bytes 0x01 and 0x2C.
        byteArrayOutputStream.write(data.length >> 8 & 255);
        byteArrayOutputStream.write(data.length & 255);
        byteArrayOutputStream.write(data, 0, data.length);
        if (ControllerCore.sendCommand(new Command((byte)118, byteArrayOutputStream.toByteArray()))) {
            // Only a successful send clears type27Parts, the array ControllerCore$81 reads by
            // type27Index; on DEVICE_BUSY the parts stay.
            ControllerCore.type27Parts = null;
            return;
        }
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
