/*
 * Runnable that cancels application selection by sending command 6 with a single 0 byte, a value
 * the one-based selection in ControllerCore$83 never produces for indexes 0 to 254.
 */
package com.bbpos.controller;

final class ControllerCore$84
implements Runnable {
    private final ControllerCore core;

    ControllerCore$84(ControllerCore controllerCore) {
        this.core = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.cancelSelectApplication();
            return;
        }
        byte[] indexData = new byte[1];
        if (ControllerCore.sendCommand(new Command((byte)6, indexData))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
