// Stands in for the maker's shared library (legacy.smart): small conversions.
package legacy.smart.util;

import java.util.regex.Pattern;

public class SmartUtil {

    /** Hex digits to bytes, two digits a byte; white space is skipped. Odd length or a bad digit throws. */
    public static byte[] hexStringToByteArray(String s) {
        String h = s.replaceAll("\\s", "");
        if (h.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + s);
        }
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(h.charAt(2 * i), 16);
            int lo = Character.digit(h.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex string: " + s);
            }
            b[i] = (byte) (hi << 4 | lo);
        }
        return b;
    }

    public static String byteArrayToHexString(byte[] b) {
        return HexUtil.toHexString(b);
    }

    public static String bytesToHex(byte[] b) {
        return HexUtil.toHexString(b);
    }

    /** Splits at each occurrence of sep (taken literally), trimming every part; empty parts are kept. */
    public static String[] splitAndTrim(String s, String sep) {
        if (s == null) {
            return new String[0];
        }
        String[] parts = s.split(Pattern.quote(sep), -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }
}
