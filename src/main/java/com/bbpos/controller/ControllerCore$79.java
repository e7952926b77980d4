/*
 * Sends command 126 with only the header byte once the controller is ready, or calls the
 * delegate's sendCommand126 in delegate mode.
 */
package com.bbpos.controller;

final class ControllerCore$79
implements Runnable {
    private final ControllerCore core;

    ControllerCore$79(ControllerCore controllerCore) {
        this.core = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendCommand126();
            return;
        }
        // The reset comes before the send, so it stays in effect even when the send fails.
        ControllerCore.sessionState.reset();
        if (ControllerCore.sendCommand(new Command((byte)126, new byte[]{Protocol.headerByte}))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
