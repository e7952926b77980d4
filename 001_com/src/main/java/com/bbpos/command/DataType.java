package com.bbpos.command;

/**
 * Type of the data passed to DeviceListener.onDataReceived: the device information, or the
 * response APDUs of a batch exchange under the keys of its entries.
 */
public enum DataType {
	DEVICE_INFO,
	APDU_RESULTS
}
