/*
 * Runnable that sends command 12 with one flag byte; the delegate path does not support it and
 * reports CMD_NOT_AVAILABLE.
 */
package com.bbpos.controller;

final class ControllerCore$89
implements Runnable {
    private final ControllerCore core;
    private final boolean enable;

    ControllerCore$89(ControllerCore controllerCore, boolean enable) {
        this.core = controllerCore;
        this.enable = enable;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            this.core.onError(DeviceController.Error.CMD_NOT_AVAILABLE, "");
            return;
        }
        // The flag is inverted: enable true sends 0 and false sends 1.
        byte flag = this.enable ? (byte)0 : 1;
        if (ControllerCore.sendCommand(new Command((byte)12, new byte[]{flag}))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
