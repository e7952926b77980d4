package com.bbpos.command;

/**
 * Type of the event passed to DeviceListener.onEvent, the same on every link: ERROR carries the
 * error's name, DEVICE_NOT_READY no data; the reader's requests during EMV (the online one carries
 * its TLV in hex); the transaction's batch data (TLV in hex) and its result (a name such as
 * APPROVED); CANCELED carries the code (hex) of the command whose work a cancel ended.
 */
public enum EventType {
	ERROR,
	DEVICE_NOT_READY,
	REQUEST_SET_AMOUNT,
	REQUEST_TERMINAL_TIME,
	REQUEST_ONLINE_PROCESS,
	REQUEST_FINAL_CONFIRM,
	BATCH_DATA,
	TRANSACTION_RESULT,
	CANCELED
}
