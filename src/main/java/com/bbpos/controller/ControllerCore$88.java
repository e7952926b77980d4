/*
 * Sends command 68 with a one-byte on/off flag, or passes the boolean to the delegate in delegate
 * mode. Nothing happens unless the controller is ready.
 */
package com.bbpos.controller;

final class ControllerCore$88
implements Runnable {
    private final ControllerCore core;
    private final boolean enable;

    ControllerCore$88(ControllerCore controllerCore, boolean enable) {
        this.core = controllerCore;
        this.enable = enable;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendCommand68(this.enable);
            return;
        }
        // The flag is inverted on the wire: enabling sends 0 and disabling sends 1, as in
        // ControllerCore$5.
        byte flag = this.enable ? (byte)0 : 1;
        if (ControllerCore.sendCommand(new Command((byte)68, new byte[]{flag}))) return;
        // Reached only when sendCommand returns false. This path never resets the session state.
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
