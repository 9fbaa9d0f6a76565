/*
 * Converts packet fields between int values and fixed-width upper-case hex text.
 */
package org.sytenia.runtime;

/**
 * Hex text of the robot packets: two upper-case hex digits per byte, most significant first.
 */
public final class HexUtil {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexUtil() {
	}

	/**
	 * Appends the low <code>bytes</code> bytes of value, so a negative value goes out in two's
	 * complement, e.g. -30 in one byte gives "E2".
	 */
	public static void valueToHex(StringBuilder builder, int value, int bytes) {
		// The shift starts at the highest nibble of the field: value 100 with one byte uses shifts
		// 4 and 0, giving digits 6 and 4, so "64". Zero bytes appends nothing.
		for (int shift = bytes * 8 - 4; shift >= 0; shift -= 4)
			builder.append(DIGITS[(value >> shift) & 0xF]);
	}

	/**
	 * Returns the unsigned value of the hex digits from begin up to end.
	 */
	public static int hexToValue(String text, int begin, int end) {
		// Text that is not hex throws NumberFormatException, as does a value too large for an int,
		// such as eight digits above 7FFFFFFF.
		return Integer.parseInt(text.substring(begin, end), 16);
	}
}
