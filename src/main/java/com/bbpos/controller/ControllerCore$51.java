package com.bbpos.controller;

final class ControllerCore$51
implements Runnable {
    private ControllerCore this$0;

    ControllerCore$51(ControllerCore controllerCore) {
        this.this$0 = controllerCore;
    }

    @Override
    public final void run() {
        if (!this.this$0.isReady()) {
            return;
        }
        // A failed send reports DEVICE_BUSY and keeps the amount pending. A sent amount's values
        // are cleared, so they go out at most once.
        if (!ControllerCore.sendCommand(new Command((byte)4, ControllerCore.buildAmountData()))) {
            this.this$0.onError(DeviceController.Error.DEVICE_BUSY, "");
            return;
        }
        ControllerCore.amount = "0";
        ControllerCore.cashbackAmount = "0";
        ControllerCore.setTransactionType(null);
        ControllerCore.currencyCode = "";
        ControllerCore.setAmountPending(false);
    }
}
