package com.bbpos.command;

/**
 * One command frame: a CommandCode, two header bytes and a payload, which may be null.
 */
public final class Command {
	private final byte code;
	private final byte b1;
	private final byte b2;
	private final byte[] payload;

	public Command(byte code, byte b1, byte b2, byte[] payload)
	{
		this.code = code;
		this.b1 = b1;
		this.b2 = b2;
		this.payload = payload;
	}

	public byte getCode()
	{
		return code;
	}

	public byte getB1()
	{
		return b1;
	}

	public byte getB2()
	{
		return b2;
	}

	/**
	 * Returns the payload array itself, not a copy; null when the command has none.
	 */
	public byte[] getPayload()
	{
		return payload;
	}
}
