package com.bbpos.wisepad;

/**
 * A frame from the reader: type and code (bytes 0 and 1) and the body that follows the length.
 */
public final class Packet {

	private final byte type;
	private final byte code;
	private final byte[] body;

	public Packet(byte type, byte code, byte[] body) {
		this.type = type;
		this.code = code;
		this.body = body;
	}

	public byte getType() {
		return type;
	}

	public byte getCode() {
		return code;
	}

	public byte[] getBody() {
		return body;
	}
}
