/*
 * Runnable for command -128 (0x80 as a byte): the delegate receives only name, while the device
 * path sends data unchanged, so each field serves one path; a refused send reports DEVICE_BUSY.
 */
package com.bbpos.controller;

final class ControllerCore$4
implements Runnable {
    private final ControllerCore core;
    private final String name;
    private final byte[] data;

    ControllerCore$4(ControllerCore controllerCore, String name, byte[] data) {
        this.core = controllerCore;
        this.name = name;
        this.data = data;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendCommand128(this.name);
            return;
        }
        if (ControllerCore.sendCommand(new Command((byte)-128, this.data))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
