package com.bbpos.controller;

final class ControllerCore$6
implements Runnable {
    private ControllerCore this$0;

    ControllerCore$6(ControllerCore controllerCore) {
        this.this$0 = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.this$0.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendCommand38();
            return;
        }
        // The session state is reset before sending. The payload is only the header byte.
        ControllerCore.sessionState.reset();
        if (ControllerCore.sendCommand(new Command((byte)38, new byte[]{Protocol.headerByte}))) return;
        this.this$0.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
