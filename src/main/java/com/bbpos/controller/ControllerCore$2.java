/*
 * Runnable that sends command 18 with text decoded from hex, or with no payload when text is null.
 * When the delegate is in use, the raw text is forwarded instead, and a refused send reports
 * DEVICE_BUSY.
 */
package com.bbpos.controller;

final class ControllerCore$2
implements Runnable {
    private final ControllerCore core;
    private final String text;

    ControllerCore$2(ControllerCore controllerCore, String text) {
        this.core = controllerCore;
        this.text = text;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendCommand18(this.text);
            return;
        }
        if (this.text != null) {
            if (ControllerCore.sendCommand(new Command((byte)18, HexUtil.hexToBytes(this.text)))) return;
            this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
            return;
        } else {
            // A null text sends a null payload, not an empty array.
            if (ControllerCore.sendCommand(new Command((byte)18, null))) return;
            this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
            return;
        }
    }
}
