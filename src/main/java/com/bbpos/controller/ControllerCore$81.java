/*
 * Runnable that sends the next stored type-27 part as a command 118 frame, laid out like the
 * single-shot sender in ControllerCore$9: header, sub-type 27, bytes 255, 0, 0, two-byte length,
 * data.
 */
package com.bbpos.controller;

import java.io.ByteArrayOutputStream;

final class ControllerCore$81
implements Runnable {
    private final ControllerCore core;

    ControllerCore$81(ControllerCore controllerCore) {
        this.core = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        // There is no delegate branch, so this runs the device path even when useDelegate is set.
        ControllerCore.sessionState.reset();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Sends the next pending part and advances the index.
        byte[] data = HexUtil.hexToBytes(ControllerCore.type27Parts[ControllerCore.type27Index]);
        // The index advances before sendCommand, so after a DEVICE_BUSY failure the next run sends
        // the following part, not this one again.
        ControllerCore.type27Index++;
        byteArrayOutputStream.write(Protocol.headerByte);
        byteArrayOutputStream.write(27);
        byteArrayOutputStream.write(255);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(data.length >> 8 & 255);
        byteArrayOutputStream.write(data.length & 255);
        byteArrayOutputStream.write(data, 0, data.length);
        if (ControllerCore.sendCommand(new Command((byte)118, byteArrayOutputStream.toByteArray()))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
