package com.bbpos.controller;

final class ControllerCore$51
implements Runnable {
    private final ControllerCore core;

    ControllerCore$51(ControllerCore controllerCore) {
        this.core = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.core.isReady()) {
            return;
        }
        // A failed send reports DEVICE_BUSY and keeps the amount pending. A sent amount's values
        // are cleared, so they go out at most once.
        if (!ControllerCore.sendCommand(new Command((byte)4, ControllerCore.buildAmountData()))) {
            this.core.onError(DeviceController.Error.DEVICE_BUSY, "");
            return;
        }
        ControllerCore.amount = "0";
        ControllerCore.cashbackAmount = "0";
        ControllerCore.setTransactionType(null);
        ControllerCore.currencyCode = "";
        ControllerCore.setAmountPending(false);
    }
}
