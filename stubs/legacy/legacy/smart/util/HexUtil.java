// Stands in for the maker's shared library (legacy.smart): hex rendering of bytes.
package legacy.smart.util;

public class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex, two digits a byte, no separators; "" for null. */
    public static String toHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        char[] c = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            c[2 * i] = DIGITS[(b[i] >> 4) & 0xF];
            c[2 * i + 1] = DIGITS[b[i] & 0xF];
        }
        return new String(c);
    }

    public static String byteArrayToHexString(byte[] b) {
        return toHexString(b);
    }
}
