package com.bbpos.controller;

/**
 * Runs only when the controller is ready. In delegate mode the call is passed on; otherwise the
 * session state is reset and command 44 is sent.
 */
final class ControllerCore$10
implements Runnable {
    private ControllerCore this$0;

    ControllerCore$10(ControllerCore controllerCore) {
        this.this$0 = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.this$0.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendCommand44();
            return;
        }
        ControllerCore.sessionState.reset();
        if (ControllerCore.sendCommand(new Command((byte)44, new byte[]{Protocol.headerByte}))) {
            // The flag is set to false only after a successful send, so a busy device leaves the
            // previous value unchanged.
            ControllerCore.command44Variant = false;
            return;
        }
        this.this$0.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
