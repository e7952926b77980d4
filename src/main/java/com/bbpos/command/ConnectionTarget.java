package com.bbpos.command;

import android.bluetooth.BluetoothDevice;

/**
 * The Bluetooth device a connection is made to.
 */
public class ConnectionTarget {
	private final BluetoothDevice device;

	public ConnectionTarget(BluetoothDevice device)
	{
		this.device = device;
	}

	public BluetoothDevice getDevice()
	{
		return device;
	}
}
