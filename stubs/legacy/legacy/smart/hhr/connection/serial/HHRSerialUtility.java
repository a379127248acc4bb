/*
 * Stand-in for the maker's legacy.smart.hhr.connection.serial.HHRSerialUtility: the cached list
 * of serial ports (jssc), which ConnectionLine.readParamList fills.
 */
package legacy.smart.hhr.connection.serial;

import jssc.SerialPortList;

public class HHRSerialUtility {
    private static String[] ports;

    public static synchronized void clearPortList() {
        ports = null;
    }

    public static synchronized String[] getPortList() {
        if (ports == null) {
            ports = SerialPortList.getPortNames();
        }
        return ports.clone();
    }
}
