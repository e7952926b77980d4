/*
 * Runnable that submits PIN digits: the delegate gets the string as is, and the device gets
 * command 10 with one byte per digit.
 */
package com.bbpos.controller;

import java.io.ByteArrayOutputStream;

final class ControllerCore$85
implements Runnable {
    private final ControllerCore core;
    private final String digits;

    ControllerCore$85(ControllerCore controllerCore, String digits) {
        this.core = controllerCore;
        this.digits = digits;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendPinEntry(this.digits);
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // One byte per decimal digit.
        for (int i = 0; i < this.digits.length(); ++i) {
            byteArrayOutputStream.write(Integer.parseInt(this.digits.substring(i, i + 1)));
        }
        if (ControllerCore.sendCommand(new Command((byte)10, byteArrayOutputStream.toByteArray()))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
