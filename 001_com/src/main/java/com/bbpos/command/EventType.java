package com.bbpos.command;

/**
 * Type of the event passed to DeviceListener.onEvent: ERROR carries the error's name,
 * DEVICE_NOT_READY no data.
 */
public enum EventType {
	ERROR,
	DEVICE_NOT_READY
}
