// Stand-in for the maker's legacy.smart.hhr.upfirmware.linear.DeviceFrame: frames the scanner's boot loader
// answers with (see HostFrame for the protocol).
package legacy.smart.hhr.upfirmware.linear;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import legacy.smart.hhr.connection.Connection;

public class DeviceFrame {

    private final Connection connection;
    private byte[] pending = new byte[0];

    public DeviceFrame(Connection connection) {
        this.connection = connection;
    }

    /** One frame (up to and with its CR), or an empty array when none came within 300 ms. */
    public byte[] receive() throws Exception {
        return receive(300);
    }

    byte[] receive(long timeoutMs) throws Exception {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.writeBytes(pending);
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            byte[] b = in.toByteArray();
            for (int i = 0; i < b.length; i++) {
                if (b[i] == '\r') {
                    pending = Arrays.copyOfRange(b, i + 1, b.length);
                    return Arrays.copyOf(b, i + 1);
                }
            }
            if (System.currentTimeMillis() > end) {
                pending = b;
                return new byte[0];
            }
            byte[] r = connection.receive();
            if (r == null || r.length == 0) {
                Thread.sleep(5);
            } else {
                in.writeBytes(r);
            }
        }
    }

    /** The PID an echo answer (:I&lt;pid&gt;) carries, or null. */
    public static byte[] getPID(byte[] frame) {
        String s = new String(frame, StandardCharsets.US_ASCII);
        int i = s.indexOf(":I");
        if (i < 0) {
            return null;
        }
        int e = s.indexOf('\r', i);
        return s.substring(i + 2, e < 0 ? s.length() : e).getBytes(StandardCharsets.US_ASCII);
    }
}
