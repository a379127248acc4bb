package com.belnozo.utilities;

/**
 * Text helpers for scripts handed to the pages.
 */
public class TextUtils {

    /**
     * Makes a ULE script safe inside a JavaScript double-quoted string: backslash, quotes, CR, LF,
     * tab and every other control character are escaped.
     */
    public static String escapeULEControlChars(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\r': sb.append("\\r"); break;
                case '\n': sb.append("\\n"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x7F || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
