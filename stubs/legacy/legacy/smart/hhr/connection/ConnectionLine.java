/*
 * Stand-in for the maker's legacy.smart.hhr.connection.ConnectionLine: serial line settings and
 * helpers for the line text "RS232:<port>:<baud>:<parity>:<databits>:<stopbits>".
 */
package legacy.smart.hhr.connection;

import legacy.smart.hhr.connection.serial.HHRSerialUtility;

public class ConnectionLine {
    public static String[] portNames = new String[0];
    /** First entry of each list is the default selection. */
    public static final String[] baudRate = {"115200", "9600", "19200", "38400", "57600", "4800", "2400", "1200"};
    public static final String[] parity = {"N", "E", "O"};
    public static final String[] dataBit = {"8", "7"};
    public static final String[] stopBit = {"1", "2"};
    /** Serial speed of a museo device in service mode. */
    public static final String MUSEO_SERVICE_SPEED = "115200";

    /** Re-reads the serial ports into portNames. */
    public static void readParamList() {
        portNames = HHRSerialUtility.getPortList();
    }

    public static String setSpeed(String line, String speed) {
        String[] p = line.split(":");
        p[2] = speed;
        return String.join(":", p);
    }

    /** The line a museo device uses once in service mode: its service speed, 8N1. */
    public static String setMuseoService(String line) {
        String[] p = line.split(":");
        if (p.length < 6) {
            return line;
        }
        return p[0] + ":" + p[1] + ":" + MUSEO_SERVICE_SPEED + ":N:8:1";
    }
}
