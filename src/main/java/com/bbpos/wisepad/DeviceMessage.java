package com.bbpos.wisepad;

/**
 * A four-byte 0xF1 message from the reader: its code and value bytes (bytes 1 and 2).
 */
public final class DeviceMessage {

	private final byte code;
	private final byte value;

	public DeviceMessage(byte code, byte value) {
		this.code = code;
		this.value = value;
	}

	public byte getCode() {
		return code;
	}

	public byte getValue() {
		return value;
	}
}
