/*
 * Stand-in for the maker's legacy.smart.hhr.connection.socket.NP40ProtocolParameter: one NP40 UDP
 * discovery reply, "<subservice>:<model>;<mac>;<ip>;<port>" (HHRProtocol), or its part after the
 * first ':'.
 */
package legacy.smart.hhr.connection.socket;

import legacy.smart.hhr.connection.HHRProtocol;

public class NP40ProtocolParameter {
    /** A device to probe over TCP. */
    public static String constSubservice1 = HHRProtocol.SUBSERVICE_DEVICE;
    /** An NP40 module, listed without a probe. */
    public static String constSubservice2 = HHRProtocol.SUBSERVICE_MODULE;

    public String subservice = "";
    public String modelName = "";
    public String MACaddr = "";
    public String ip = "";
    public int port = HHRProtocol.DEFAULT_PORT;

    public NP40ProtocolParameter(String info) {
        int c = info.indexOf(':');
        if (c >= 0) {
            subservice = info.substring(0, c);
            info = info.substring(c + 1);
        }
        String[] f = info.split(";");
        modelName = f[0];
        if (f.length > 1) {
            MACaddr = f[1];
        }
        if (f.length > 2) {
            ip = f[2];
        }
        if (f.length > 3) {
            port = Integer.parseInt(f[3].trim());
        }
    }

    /** "<model>;<mac>;<ip>;<port>": what follows "NP40:" in the module's connection line. */
    public String getModuleDescription() {
        return modelName + ";" + MACaddr + ";" + ip + ";" + port;
    }
}
