// Stands in for the maker's shared library (legacy.smart): helpers of the jingle (audio) download.
package legacy.smart.jingle;

public class JpUtil {

    /** The low byte of value as 2 upper-case hex digits. */
    public static String toHexString2(int value) {
        return String.format("%02X", value & 0xFF);
    }
}
