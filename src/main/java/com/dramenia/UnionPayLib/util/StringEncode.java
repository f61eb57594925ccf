/*
 * Static helpers shared by the library. They convert bytes to and from hex text, read big-endian
 * two-byte values such as status words, stamp the current time and do simple checks and filtering
 * of strings.
 */
package com.dramenia.UnionPayLib.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringEncode {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex, two characters a byte: 0x9F 0x26 gives "9F26".
	 */
	public static String hexEncode(byte[] data) {
		char[] hex = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// A negative byte sign-extends when shifted, and the mask keeps only its high nibble:
			// 0x9F is -97, -97 >> 4 is -7, and -7 & 0x0F is 9.
			hex[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
			hex[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0F];
		}
		return new String(hex);
	}

	/**
	 * Reads hex in either case; anything that is not hex throws NumberFormatException.
	 */
	public static byte[] hexDecode(String hex) {
		// An odd trailing character is ignored: "ABC" gives the single byte 0xAB.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	/**
	 * Two bytes from offset, big-endian and unsigned: 90 00 gives 0x9000.
	 */
	public static int convertTwoBytesToInt(byte[] data, int offset) {
		// The masks drop the sign, so 0x90 counts as 144, not -112; offset + 1 must lie inside the
		// array.
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	/**
	 * The phone's date and time as yyyyMMddHHmmss.
	 */
	public static String getCurrentDateAndTime() {
		// Formats with the device's default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	public static boolean isValid(String data) {
		return data != null && data.length() > 0;
	}

	/**
	 * Keeps letters and digits only.
	 */
	public static String removeSpecialCharacters(String data) {
		// Unicode letters and digits of any script are kept, so "My Card!" becomes "MyCard".
		return data.replaceAll("[^\\p{L}\\p{N}]", "");
	}
}
