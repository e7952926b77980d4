/*
 * Runnable that selects an application by index: the delegate receives the index unchanged, while
 * the device receives command 6 with one byte.
 */
package com.bbpos.controller;

final class ControllerCore$83
implements Runnable {
    private final ControllerCore core;
    private final int index;

    ControllerCore$83(ControllerCore controllerCore, int index) {
        this.core = controllerCore;
        this.index = index;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.selectApplication(this.index);
            return;
        }
        // The device expects a one-based index.
        byte[] indexData = new byte[]{(byte)(this.index + 1)};
        if (ControllerCore.sendCommand(new Command((byte)6, indexData))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
