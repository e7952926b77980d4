/*
 * Converts bytes to upper-case hex text, two characters per byte, high nibble first.
 */
package com.bbpos.wisepad;

final class HexUtil {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexUtil() {
	}

	/**
	 * Upper-case hex, two digits per byte, no separators.
	 */
	public static String toHex(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Masking drops the sign bits that the shift copies in for negative bytes, so 0xA5
			// yields A, then 5.
			out[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = DIGITS[data[i] & 0x0F];
		}
		return new String(out);
	}
}
