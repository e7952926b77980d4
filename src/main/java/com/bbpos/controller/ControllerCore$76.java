/*
 * Runnable that forwards to the delegate when one is in use; otherwise it resets session state and
 * sends command 8 with only the header byte, reporting DEVICE_BUSY if the send is refused.
 */
package com.bbpos.controller;

final class ControllerCore$76
implements Runnable {
    private final ControllerCore core;

    ControllerCore$76(ControllerCore controllerCore) {
        this.core = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendCommand8();
            return;
        }
        ControllerCore.sessionState.reset();
        if (ControllerCore.sendCommand(new Command((byte)8, new byte[]{Protocol.headerByte}))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
