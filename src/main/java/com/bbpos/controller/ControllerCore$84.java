package com.bbpos.controller;

final class ControllerCore$84
implements Runnable {
    private ControllerCore this$0;

    ControllerCore$84(ControllerCore controllerCore) {
        this.this$0 = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.this$0.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.cancelSelectApplication();
            return;
        }
        // A zero byte cancels the selection. Real selections send index + 1, so they start at 1.
        byte[] indexData = new byte[1];
        if (ControllerCore.sendCommand(new Command((byte)6, indexData))) return;
        this.this$0.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
