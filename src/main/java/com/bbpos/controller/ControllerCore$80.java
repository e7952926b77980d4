/*
 * Runnable for command 64: the delegate receives params unchanged, while the device path builds
 * the frame from first, second, firstByte and secondByte, which the delegate path never reads.
 */
package com.bbpos.controller;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class ControllerCore$80
implements Runnable {
    private final ControllerCore core;
    private final Hashtable params;
    private final String first;
    private final String second;
    private final int firstByte;
    private final int secondByte;

    ControllerCore$80(ControllerCore controllerCore, Hashtable params, String first, String second, int firstByte, int secondByte) {
        this.core = controllerCore;
        this.params = params;
        this.first = first;
        this.second = second;
        this.firstByte = firstByte;
        this.secondByte = secondByte;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendCommand64(this.params);
            return;
        }
        byte[] firstData = HexUtil.hexToBytes(this.first);
        byte[] secondData = HexUtil.hexToBytes(this.second);
        ControllerCore.sessionState.reset();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Protocol.headerByte);
        // Layout is header, firstByte, first's bytes, secondByte, second's bytes, with no length
        // fields; each byte argument keeps only its low 8 bits, so 0x1A2 becomes 0xA2.
        byteArrayOutputStream.write(this.firstByte);
        byteArrayOutputStream.write(firstData, 0, firstData.length);
        byteArrayOutputStream.write(this.secondByte);
        byteArrayOutputStream.write(secondData, 0, secondData.length);
        // Example: first decoding to 1 byte and second to 2 bytes give a 6-byte payload.
        if (ControllerCore.sendCommand(new Command((byte)64, byteArrayOutputStream.toByteArray()))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
