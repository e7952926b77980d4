/*
 * Runnable that bypasses PIN entry with command 10 and the single byte 0xFE (-2), distinct from
 * the cancel byte 0xFF and from the digit bytes 0 to 9.
 */
package com.bbpos.controller;

final class ControllerCore$87
implements Runnable {
    private final ControllerCore core;

    ControllerCore$87(ControllerCore controllerCore) {
        this.core = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.bypassPinEntry();
            return;
        }
        if (ControllerCore.sendCommand(new Command((byte)10, new byte[]{-2}))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
