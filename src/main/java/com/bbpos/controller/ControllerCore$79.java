package com.bbpos.controller;

final class ControllerCore$79
implements Runnable {
    private ControllerCore this$0;

    ControllerCore$79(ControllerCore controllerCore) {
        this.this$0 = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.this$0.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.sendCommand126();
            return;
        }
        ControllerCore.sessionState.reset();
        if (ControllerCore.sendCommand(new Command((byte)126, new byte[]{Protocol.headerByte}))) return;
        this.this$0.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
