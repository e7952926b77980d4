/*
 * Runnable that cancels PIN entry with command 10 and the single byte 0xFF (-1), which cannot be
 * confused with the digit bytes 0 to 9 that ControllerCore$85 sends.
 */
package com.bbpos.controller;

final class ControllerCore$86
implements Runnable {
    private final ControllerCore core;

    ControllerCore$86(ControllerCore controllerCore) {
        this.core = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.cancelPinEntry();
            return;
        }
        if (ControllerCore.sendCommand(new Command((byte)10, new byte[]{-1}))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
