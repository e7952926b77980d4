package com.bbpos.command;

/**
 * Status passed to DeviceListener.onStatusChanged: the reader connected or disconnected.
 */
public enum Status {
	CONNECTED,
	DISCONNECTED
}
