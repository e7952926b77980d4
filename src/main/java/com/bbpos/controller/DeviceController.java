package com.bbpos.controller;

/**
 * Holds the enums that the controller's tasks name.
 */
public final class DeviceController {

    private DeviceController() {
    }

    /** Errors a task reports through ControllerCore.onError. */
    public enum Error {
        DEVICE_BUSY,
        CMD_NOT_AVAILABLE,
        INPUT_INVALID,
        TIMEOUT,
        UNKNOWN
    }

    /** Outcome of a transaction as sent to the device. */
    public enum TransactionResult {
        APPROVED,
        DECLINED,
        TERMINATED
    }

    /** How EMV processing starts. */
    public enum EmvOption {
        START,
        START_WITH_FORCE_ONLINE
    }

    /** How the device looks for a card. */
    public enum CheckCardMode {
        SWIPE,
        INSERT,
        SWIPE_OR_INSERT
    }

    /** Type of the pending transaction. */
    public enum TransactionType {
        GOODS,
        SERVICES,
        CASHBACK,
        INQUIRY,
        TRANSFER,
        PAYMENT,
        REFUND
    }
}
