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
        // The send result is ignored. The pending amount, cashback, type and currency are cleared
        // either way, so they go out at most once.
        ControllerCore.sendCommand(new Command((byte)4, ControllerCore.buildAmountData()));
        ControllerCore.amount = "0";
        ControllerCore.cashbackAmount = "0";
        ControllerCore.setTransactionType(null);
        ControllerCore.currencyCode = "";
        ControllerCore.setAmountPending(false);
    }
}
