/*
 * Checks the hex encodings that command payloads are built from: BER lengths, TLV items from
 * several value types, the hex test, and the amount block. Each test passes fixed inputs to
 * CodecUtil's static methods and compares the hex string that comes back, or checks for null where
 * the input is refused.
 */
package com.bbpos.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The encodings the command tasks build their payloads with. */
public class CodecUtilTest {

	@Test
	public void lengthsAreBer() {
		assertEquals("7F", CodecUtil.encodeLength(0x7F));
		// A length above 0x7F takes a prefix byte: 0x81 followed by one length byte for 0x80 to
		// 0xFF, and 0x82 followed by two bytes for 0x100.
		assertEquals("8180", CodecUtil.encodeLength(0x80));
		assertEquals("81FF", CodecUtil.encodeLength(0xFF));
		assertEquals("820100", CodecUtil.encodeLength(0x100));
	}

	@Test
	public void tlvValuesAndRefusals() {
		assertEquals("DF0E0100", CodecUtil.encodeTlv(DeviceController.CardInputMode.SWIPE, "DF0E"));
		// 300 is 0x012C, which needs two value bytes, so the length is 02.
		assertEquals("DF6002012C", CodecUtil.encodeTlv(300, "DF60"));
		assertEquals("DF230101", CodecUtil.encodeTlv(Boolean.TRUE, "DF23"));
		assertEquals("CA04A1B2C3D4", CodecUtil.encodeTlv("A1B2C3D4", "CA"));
		assertEquals("DF3203414243", CodecUtil.encodeTlv(new String[] { "4142", "43" }, "DF32"));
		// A string that is not hex, a negative number, and a fraction are each refused with null
		// rather than encoded.
		assertNull(CodecUtil.encodeTlv("ord-1", "DF21"));
		assertNull(CodecUtil.encodeTlv(-1, "DF60"));
		assertNull(CodecUtil.encodeTlv(1.5, "DF60"));
		// The empty string and an odd digit count such as "ABC" fail; the hex test ignores case.
		assertFalse(CodecUtil.isHex(""));
		assertFalse(CodecUtil.isHex("ABC"));
		assertTrue(CodecUtil.isHex("abCD"));
	}

	@Test
	public void amountsAreBcdOfMinorUnits() {
		// "12.5" becomes 1250 minor units, written as six BCD bytes under 9F02; "0" gives zeros
		// under 9F03; "643" is padded to 0643 under 5F2A; GOODS becomes 00 under 9C.
		assertEquals("9F0206000000001250" + "9F0306000000000000" + "5F2A020643" + "9C0100",
				CodecUtil.encodeAmount("12.5", "0", "643", DeviceController.TransactionType.GOODS));
		// Three decimal places, a negative amount, a non-digit currency code, and a transaction
		// type given as a String instead of the enum each give null.
		assertNull(CodecUtil.encodeAmount("12.505", null, null, null));
		assertNull(CodecUtil.encodeAmount("-1", null, null, null));
		assertNull(CodecUtil.encodeAmount("1", null, "64A", null));
		assertNull(CodecUtil.encodeAmount("1", null, null, "GOODS"));
	}
}
