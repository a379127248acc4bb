// Stands in for the maker's shared library (legacy.smart): printable rendering of device strings.
package legacy.smart.util;

/** Renders control characters visibly, e.g. "A\r" as "A&lt;CR&gt;"; for Museo devices (7-bit) also bytes above 0x7E as "&lt;xNN&gt;". */
public class CharsUtil {

    private static final String[] NAMES = {"NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "HT", "LF",
            "VT", "FF", "CR", "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB",
            "ESC", "FS", "GS", "RS", "US"};
    private static final CharsUtil MUSEO = new CharsUtil(true);
    private static final CharsUtil STANDARD = new CharsUtil(false);

    private final boolean museo;

    private CharsUtil(boolean museo) {
        this.museo = museo;
    }

    public static CharsUtil get(boolean museo) {
        return museo ? MUSEO : STANDARD;
    }

    public String getPrintableString(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x20) {
                sb.append('<').append(NAMES[c]).append('>');
            } else if (c == 0x7F) {
                sb.append("<DEL>");
            } else if (museo && c > 0x7F) {
                sb.append(String.format("<x%02X>", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
