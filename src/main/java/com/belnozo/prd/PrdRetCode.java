package com.belnozo.prd;

import org.apache.log4j.Category;

/**
 * Console output and parameter parsing of the production tool.
 */
public class PrdRetCode {
    static Category log = Category.getInstance(PrdRetCode.class.getName());

    /** The decimal value of s (milliseconds), or def when s is null, blank or not a number. */
    public static long getLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException x) {
            return def;
        }
    }

    /** Prints a status line on the console and logs it. */
    public static void printMsg(String msg) {
        System.out.println(msg);
        log.info(msg);
    }
}
