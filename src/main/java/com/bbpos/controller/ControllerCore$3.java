/*
 * Runnable that reports a transaction result to the device as command 28 with one result byte;
 * there is no delegate form, so the delegate path reports CMD_NOT_AVAILABLE.
 */
package com.bbpos.controller;

final class ControllerCore$3
implements Runnable {
    private final ControllerCore core;
    private final DeviceController.TransactionResult result;

    ControllerCore$3(ControllerCore controllerCore, DeviceController.TransactionResult result) {
        this.core = controllerCore;
        this.result = result;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        if (ControllerCore.useDelegate) {
            this.core.onError(DeviceController.Error.CMD_NOT_AVAILABLE, "");
            return;
        }
        // APPROVED maps to 0 and DECLINED to 1; any other value, including null, keeps the default
        // 0.
        byte resultCode = 0;
        if (this.result == DeviceController.TransactionResult.APPROVED) {
            resultCode = 0;
        } else if (this.result == DeviceController.TransactionResult.DECLINED) {
            resultCode = 1;
        }
        if (ControllerCore.sendCommand(new Command((byte)28, new byte[]{resultCode}))) return;
        this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
    }
}
