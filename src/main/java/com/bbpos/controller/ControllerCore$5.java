/*
 * Sends command 36 with a one-byte on/off flag once the controller is ready. In delegate mode the
 * boolean goes to sendCommand36 instead, and a false return from sendCommand is reported as
 * DEVICE_BUSY.
 */
package com.bbpos.controller;

final class ControllerCore$5
implements Runnable {
    private final ControllerCore core;
    private final boolean enable;

    ControllerCore$5(ControllerCore controllerCore, boolean enable) {
        this.core = controllerCore;
        this.enable = enable;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendCommand36(this.enable);
            return;
        }
        // The flag is inverted on the wire: enabling sends a single 0 byte (new byte[1]) and
        // disabling sends 1.
        if (this.enable) {
            if (ControllerCore.sendCommand(new Command((byte)36, new byte[1]))) return;
            this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
            return;
        }
        // Reached only when enable is false. Unlike the header-only commands, no session reset
        // happens before either send here.
        if (ControllerCore.sendCommand(new Command((byte)36, new byte[]{1}))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
