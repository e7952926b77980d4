/*
 * Runnable that, once the core is ready, either forwards to the delegate or resets session state
 * and sends command 44 with the header byte; command44Variant is set to true only when that send
 * succeeds.
 */
package com.bbpos.controller;

final class ControllerCore$11
implements Runnable {
    private final ControllerCore core;

    ControllerCore$11(ControllerCore controllerCore) {
        this.core = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendCommand44Variant();
            return;
        }
        ControllerCore.sessionState.reset();
        if (ControllerCore.sendCommand(new Command((byte)44, new byte[]{Protocol.headerByte}))) {
            ControllerCore.command44Variant = true;
            return;
        }
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
