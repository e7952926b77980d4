package com.bbpos.command;

import java.util.Hashtable;

/**
 * The link to the reader that CommandController sends its commands over. The transport is not
 * written yet: the methods do nothing.
 */
public class CommLink {
	/**
	 * Hex value of the DF39 comm-mode TLV for each connection mode.
	 */
	static final Hashtable<DeviceController.ConnectionMode, String> commModeCodes = new Hashtable<DeviceController.ConnectionMode, String>();

	static {
		commModeCodes.put(DeviceController.ConnectionMode.AUDIO, "01");
		commModeCodes.put(DeviceController.ConnectionMode.BLUETOOTH, "02");
	}

	/**
	 * True once the reader on an audio link has been woken up.
	 */
	boolean awake;

	/**
	 * Prepares the link before a START_EMV command.
	 */
	static void prepareTransaction()
	{
	}

	/**
	 * Returns null until the link is written.
	 */
	DeviceController.ConnectionMode getConnectionMode()
	{
		return null;
	}

	/**
	 * Tries once to wake the reader up; sets awake on success.
	 */
	void wakeUp()
	{
	}

	void sendCommand(Command command)
	{
	}
}
