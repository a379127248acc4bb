/*
 * Two static string conversions for ULE data: one keeps only the "$C" parameter lines of a
 * newline-separated text, the other turns a hex-encoded command into characters.
 */
package com.belnozo.model.data.formating;

public class ULEParameter {
    public static String newLine = "\n";
    private static String ParameterPrefix = "$C";


    /**
     * Keeps every line starting with "$C", in input order, and adds "\n" after each one; if no
     * line matches, the result is an empty string.
     */
    public static String makeAFFromULE(String ule) throws Exception {
        String af = "";
        String[] lines;
        // Split on \n
        lines = ule.split(newLine);
        // Walk through all lines
        for (String line : lines) {
            if (line.startsWith(ParameterPrefix)) {
                // It is Parameter, add it to AF
                af += line;
                af += newLine;
            }
            //else skip
        }
        return af;
    }


    /**
     * Example: a 16-character prefix followed by "414243FF" yields "ABC", since each hex pair
     * becomes one char and "FF" ends the scan; input shorter than 18 characters returns "".
     */
    public static String makeScriptFromCmds(String _uleCmd) throws Exception {
        if (_uleCmd != null && _uleCmd.length() >= 18) {

        } else {
            return "";
        }

        //Remove the 16 character command prefix
        String uleCmd = _uleCmd.substring(16);

        StringBuilder sb = new StringBuilder();
        // The bound j < length - 1 drops a trailing unpaired hex digit.
        for (int j = 0; j < uleCmd.length() - 1; j = j + 2) {
            String ch = uleCmd.substring(j, j + 2);

            if (ch.equalsIgnoreCase("FF")) {
                break;
            }

            int ci = Integer.parseInt(ch, 16);

            String cs = new Character((char) ci).toString();

            sb.append(cs);
        }
        return sb.toString();
    }
}
