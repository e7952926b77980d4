/*
 * Link kinds; DeviceController$10 connects only for the two Bluetooth values.
 */
package com.bbpos.command;

public enum ConnectionType {
	NONE,
	AUDIO,
	BLUETOOTH_2,
	BLUETOOTH_4,
	SERIAL
}
