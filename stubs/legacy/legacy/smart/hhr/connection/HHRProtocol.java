/*
 * Stand-in for the wire formats of the maker's shared library (legacy.smart), which are not known.
 * This is the ONE definition of them: the library (Connection, DeviceId, HHRSocket,
 * NP40ProtocolParameter, DeviceMuseo) and the simulated scanner (stubs/device) both use it.
 *
 * Museo (HHS) text protocol, over TCP or a serial line:
 *   - A command is ASCII starting with '$' and ended by CR (0x0D). The device answers one line
 *     ended by CR: "$>" + payload on success, "$?" for an unknown command, "$%" for a refused
 *     command or a bad argument. "$+" (log auto-detect off) has no reply of its own, so "$+$!"
 *     gets one reply: the identification.
 *   - $!  identification: "$>" + "NAME=..;MODEL=..;REL=..;SN=..;UID=..;PID=..;TYPE=HHS|FRS|OEM;IMG=.."
 *     (fields ';'-separated KEY=value, values without ';' or ':'; order free; IMG may be empty).
 *   - $S  enter service mode -> "$>" ; $R leave it and restart -> "$>" ; $r leave it without a
 *     restart -> "$>".
 *   - $yD software id (PID) -> "$>"+pid ; $hA interface type -> "$>"+2 hex ; $HA<xx> set the
 *     interface type, "$HA00" erases the configuration to master defaults -> "$>".
 *   - $a  all items -> "$>"+"<code><value>,<code><value>,..." (code 4 chars) ; $C<code><value>
 *     writes one item ; $c<code> reads one -> "$>"+value ; $As copies current to user -> "$>".
 *     $a, $C, $HA, $As need service mode, else "$%".
 *   - $T  statistics -> "$>"+"<id>=<count>,..." ; $e1<pid> join for an upgrade ("0" = no check)
 *     -> "$>" or "$%". Firmware, audio ($J..) and image commands are added by their handlers.
 *   - Unsolicited lines (e.g. "$P"/"$F" after a remote upgrade) use the same CR ending.
 *
 * FRS binary protocol: DeviceFRS's own framing (request 81 LLLLLLLL cmd CS; reply one byte
 * ACK/NAK/BEL/CAN, or 02 LL data CS, or 82 LLLLLLLL data CS; CS makes the frame sum 0 mod 256).
 * The data of a read reply is the value only, except: 01 46 / 02 46 replies start with the
 * 2-byte command echo and end with "02 46" alone; 00 11 7F F8 (ULE script) is 8 header bytes
 * (4-byte offset 0, 4-byte script length) then the script; 01 1B is 56 bytes: [0]=1, [1]=hwid,
 * [2..17] release, [18..33] PID, [34..55] name (ASCII, zero padded). A device that speaks FRS
 * ignores bytes until 0x81, so a museo probe does not upset it.
 *
 * UDP discovery (NP40): the client sends DISCOVER to a host's UDP port (same number as its TCP
 * port); a device that answers it sends one datagram "<subservice>:<model>;<mac>;<ip>;<port>"
 * where the subservice is SUBSERVICE_DEVICE (a device to probe over TCP) or SUBSERVICE_MODULE
 * (an NP40 module, listed without a probe). MAC written with '-'.
 * mDNS: MDNS_SSH (FRS devices) and MDNS_SCANNER, whose TXT properties are the identification keys.
 */
package legacy.smart.hhr.connection;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HHRProtocol {
    public static final char CR = '\r';
    public static final String OK = "$>", UNKNOWN = "$?", REFUSED = "$%";
    public static final String IDENTIFY = "$+$!";
    public static final String NAME = "NAME", MODEL = "MODEL", REL = "REL", SN = "SN", UID = "UID",
            PID = "PID", TYPE = "TYPE", IMG = "IMG";
    public static final String TYPE_HHS = "HHS", TYPE_FRS = "FRS", TYPE_OEM = "OEM";
    /** TCP (and UDP discovery) port of a device when a setting gives none. */
    public static final int DEFAULT_PORT = 51000;
    public static final String DISCOVER = "NP40?";
    public static final String SUBSERVICE_DEVICE = "01", SUBSERVICE_MODULE = "02";
    public static final String MDNS_SSH = "_ssh._tcp.local.", MDNS_SCANNER = "_scanner._tcp.local.";

    private HHRProtocol() {
    }

    public static String formatIdentification(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(sb.length() > 0 ? ";" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public static Map<String, String> parseIdentification(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String f : text.trim().split(";")) {
            int i = f.indexOf('=');
            if (i > 0) {
                m.put(f.substring(0, i).trim(), f.substring(i + 1).trim());
            }
        }
        return m;
    }
}
