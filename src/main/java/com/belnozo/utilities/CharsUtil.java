/*
 * Converts text to upper-case hex pairs and back, e.g. "A\n" to "410A".
 */
package com.belnozo.utilities;

/**
 * Conversions between text and its hexadecimal form, one char (0-255) to two hex digits.
 */
public class CharsUtil {

    public static String asciiStringToHexString(String ascii) {
        StringBuilder sb = new StringBuilder();
        for (char c : ascii.toCharArray()) {
            // Only the low byte of each char is kept, so a char above 255 loses its high byte.
            sb.append(String.format("%02X", c & 0xFF));
        }
        return sb.toString();
    }

    public static String hexStringToAscii(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd length hex string: " + hex);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            // Character.digit accepts either case, so "4a" gives 'J'. A character that is not a
            // hex digit gives -1 and throws below.
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            sb.append((char) (high * 16 + low));
        }
        return sb.toString();
    }
}
