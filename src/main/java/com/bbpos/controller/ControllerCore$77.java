/*
 * Runnable that sends the current type-33 part as a command 118 frame: header byte, sub-type 33,
 * the bytes 255, 0, 0, a two-byte length and the decoded part.
 */
package com.bbpos.controller;

import java.io.ByteArrayOutputStream;

final class ControllerCore$77
implements Runnable {
    private final ControllerCore core;

    ControllerCore$77(ControllerCore controllerCore) {
        this.core = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendType33Data(ControllerCore.type33Payload);
            return;
        }
        ControllerCore.sessionState.reset();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Reads the part at type33Index and leaves the index unchanged; the delegate path instead
        // forwards the whole type33Payload.
        byte[] data = HexUtil.hexToBytes(ControllerCore.type33Parts[ControllerCore.type33Index]);
        byteArrayOutputStream.write(Protocol.headerByte);
        byteArrayOutputStream.write(33);
        byteArrayOutputStream.write(255);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        // Two-byte big-endian length followed by the data.
        byteArrayOutputStream.write(data.length >> 8 & 255);
        byteArrayOutputStream.write(data.length & 255);
        byteArrayOutputStream.write(data, 0, data.length);
        // Example: a 3-byte part gives length bytes 0x00 0x03 and a 10-byte payload in all.
        if (ControllerCore.sendCommand(new Command((byte)118, byteArrayOutputStream.toByteArray()))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
