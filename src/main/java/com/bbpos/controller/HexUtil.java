package com.bbpos.controller;

/**
 * Hex decoding for command payloads.
 */
final class HexUtil {

    /**
     * Decodes a hex string, upper or lower case, e.g. "070B61" gives 07 0B 61.
     *
     * @throws IllegalArgumentException if the length is odd or a character is not a hex digit
     */
    static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd-length hex string: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            bytes[i] = (byte)(high << 4 | low);
        }
        return bytes;
    }
}
