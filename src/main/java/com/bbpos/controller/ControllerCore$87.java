package com.bbpos.controller;

final class ControllerCore$87
implements Runnable {
    private ControllerCore this$0;

    ControllerCore$87(ControllerCore controllerCore) {
        this.this$0 = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.this$0.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            ControllerCore.delegate.bypassPinEntry();
            return;
        }
        // 0xFE is likewise outside the digit range and stays distinct from the 0xFF that cancel
        // sends.
        if (ControllerCore.sendCommand(new Command((byte)10, new byte[]{-2}))) return;
        this.this$0.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
