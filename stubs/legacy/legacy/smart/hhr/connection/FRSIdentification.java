/*
 * Part of the stand-in for the maker's legacy.smart.hhr.connection: reads who an FRS device is,
 * with DeviceFRS's own framing (READ_MODEL, READ_SERIAL, READ_BOARD_SERIAL, READ_VERSION), and
 * writes it as an identification text (HHRProtocol).
 */
package legacy.smart.hhr.connection;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.FRSScannerTypes;

import legacy.smart.hhr.device.DeviceId;

final class FRSIdentification {
    private FRSIdentification() {
    }

    /** The identification of the FRS device on c, or null when none answers. */
    static String read(Connection c) throws Exception {
        DeviceId probe = new DeviceId(HHRProtocol.TYPE + "=" + HHRProtocol.TYPE_FRS);
        probe.setConnectionLine(c.getConnectionLine());
        DeviceFRS d = (DeviceFRS) probe.getDevice();
        byte[] model = d.sendReceive(DeviceFRS.READ_MODEL, Connection.IDENT_TIMEOUT);
        if (!DeviceFRS.commandSuccess(model) || model.length < 2) {
            return null;
        }
        String text = text(model, 0, model.length);
        Map<String, String> f = new LinkedHashMap<>();
        f.put(HHRProtocol.NAME, text);
        f.put(HHRProtocol.MODEL, FRSScannerTypes.scannerTextToXmlText.getOrDefault(text, text));
        byte[] v = d.sendReceive(DeviceFRS.READ_VERSION, Connection.RESPONSE_TIMEOUT);
        if (v != null && v.length == 56) {
            f.put(HHRProtocol.REL, text(v, 2, 18));
            f.put(HHRProtocol.PID, text(v, 18, 34));
        }
        f.put(HHRProtocol.SN, text(d.sendReceive(DeviceFRS.READ_SERIAL, Connection.RESPONSE_TIMEOUT), 0, -1));
        f.put(HHRProtocol.UID, text(d.sendReceive(DeviceFRS.READ_BOARD_SERIAL, Connection.RESPONSE_TIMEOUT), 0, -1));
        f.put(HHRProtocol.TYPE, HHRProtocol.TYPE_FRS);
        return HHRProtocol.formatIdentification(f);
    }

    /** ASCII of b[from..to) (to -1 = end) without zero padding; "" for a failed reply. */
    private static String text(byte[] b, int from, int to) {
        if (!DeviceFRS.commandSuccess(b) || b.length == 1) {
            return "";
        }
        byte[] t = Arrays.copyOfRange(b, from, to < 0 ? b.length : to);
        return new String(t, StandardCharsets.ISO_8859_1).replace("\0", "").replace(";", " ").trim();
    }
}
