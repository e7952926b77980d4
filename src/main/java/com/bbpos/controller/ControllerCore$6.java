/*
 * Runnable that forwards to the delegate when one is in use; otherwise it resets session state and
 * sends command 38 with only the header byte, reporting DEVICE_BUSY if the send is refused.
 */
package com.bbpos.controller;

final class ControllerCore$6
implements Runnable {
    private final ControllerCore core;

    ControllerCore$6(ControllerCore controllerCore) {
        this.core = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendCommand38();
            return;
        }
        ControllerCore.sessionState.reset();
        if (ControllerCore.sendCommand(new Command((byte)38, new byte[]{Protocol.headerByte}))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
