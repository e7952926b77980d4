package com.bbpos.command;

/**
 * Type of the data passed to DeviceListener.onDataReceived, the same on every link; keys are tags
 * and values upper-case hex unless said otherwise: the device information (D3 battery percentage,
 * D7 firmware version, DF12 serial number); the response APDUs of a batch exchange under the keys
 * of its entries, and of a single one (DF2B); the applications the reader asks to choose from,
 * index ("0", "1", ...) to label; encrypted data (DF1E, with the KSN in C1); the chip card's data
 * (5A PAN, 5F24 expiry, 4F AID, 50 label), its records (70 templates) and its directory entries
 * (61 templates), each list by index; an amount keyed on the reader (9F02, 5F2A).
 */
public enum DataType {
	DEVICE_INFO,
	APDU_RESULTS,
	APDU_RESULT,
	APPLICATIONS,
	ENCRYPTED_DATA,
	CARD_DATA,
	CARD_RECORDS,
	CARD_ENTRIES,
	AMOUNT
}
