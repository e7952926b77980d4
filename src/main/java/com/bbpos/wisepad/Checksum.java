package com.bbpos.wisepad;

/**
 * The frame checksum: the XOR of all bytes given.
 */
public final class Checksum {

	private Checksum() {
	}

	public static byte calculate(byte[] data) {
		byte result = 0;
		for (int i = 0; i < data.length; i++) {
			result ^= data[i];
		}
		return result;
	}
}
