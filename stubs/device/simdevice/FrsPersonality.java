/*
 * Part of the simulated scanner (stands in for a real barcode scanner): the FRS personality,
 * DeviceFRS's framing (81 LLLLLLLL cmd CS in; ACK/NAK or 02/82 data frames out), answered from
 * SimState. Bytes outside a frame are ignored.
 */
package simdevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class FrsPersonality {
    static final int ACK = 0x06, NAK = 0x15;
    /** Single-byte replies (compared by identity; any other array is the data of a frame). */
    private static final byte[] ACK_R = {ACK}, NAK_R = {NAK};
    /** Items per 01 46 / 02 46 group. */
    static final int GROUP = 8;
    private final SimState s;
    private final SimSession session;
    private List<byte[]> groups = new ArrayList<>();

    FrsPersonality(SimState s, SimSession session) {
        this.s = s;
        this.session = session;
    }

    void run() throws IOException {
        DataInputStream in = new DataInputStream(session.in);
        while (true) {
            int c = in.read();
            if (c < 0) {
                return;
            }
            if (c != 0x81) {
                continue;
            }
            int len = in.readInt();
            if (len < 1 || len > (1 << 24)) {
                SimSession.frsByte(session.out, NAK);
                continue;
            }
            byte[] body = new byte[len];
            in.readFully(body);
            int sum = 0x81 + (len >>> 24) + ((len >> 16) & 0xFF) + ((len >> 8) & 0xFF) + (len & 0xFF);
            for (byte b : body) {
                sum += b;
            }
            byte[] cmd = Arrays.copyOf(body, len - 1);
            if ((sum & 0xFF) != 0 || cmd.length < 1) {
                SimSession.frsByte(session.out, NAK);
            } else if (!Faces.frs(s, cmd, session.out)) {
                handle(cmd, session.out);
            }
        }
    }

    void handle(byte[] c, OutputStream out) throws IOException {
        byte[] r;
        synchronized (s) {
            s.count("commands");
            r = answer(c);
        }
        if (r == ACK_R || r == NAK_R) {
            SimSession.frsByte(out, r[0]);
        } else {
            SimSession.frsReply(out, r);
        }
        if (is(c, 0x00, 0x1A)) {
            s.restart();
        }
    }

    private static boolean is(byte[] c, int... head) {
        if (c.length < head.length) {
            return false;
        }
        for (int i = 0; i < head.length; i++) {
            if ((c[i] & 0xFF) != head[i]) {
                return false;
            }
        }
        return true;
    }

    private static String tag(byte[] c) {
        return String.format("%02X%02X", c[2], c[3]);
    }

    /** The reply: one byte (ACK/NAK) or the data of a frame. */
    private byte[] answer(byte[] c) {
        if (is(c, 0x00, 0x08)) {
            return new byte[] {(byte) s.marker};
        }
        if (is(c, 0x00, 0x09, 0x02) || is(c, 0x00, 0x14)) {
            return ACK_R;
        }
        if (is(c, 0x00, 0x10) && c.length > 4) {
            byte[] v = Arrays.copyOfRange(c, 4, c.length);
            if (tag(c).equals("7FF8")) {
                return s.writeUleChunk(v) ? ACK_R : NAK_R;
            }
            if (!s.master.containsKey(tag(c))) {
                return NAK_R;
            }
            s.current.put(tag(c), HhsPersonality.hex(v));
            s.marker = 'S';
            s.count("configWrites");
            return ACK_R;
        }
        if (is(c, 0x00, 0x11) && c.length == 4) {
            if (tag(c).equals("7FF8")) {
                return s.readUle();
            }
            String v = s.current.get(tag(c));
            return v == null ? NAK_R : HhsPersonality.unhex(v);
        }
        if (is(c, 0x00, 0x12)) {
            s.user.clear();
            s.user.putAll(s.current);
            return ACK_R;
        }
        if (is(c, 0x00, 0x1A)) {
            return ACK_R;
        }
        if (is(c, 0x01, 0x1B)) {
            byte[] v = new byte[56];
            v[0] = 1;
            v[1] = s.hwid;
            put(v, 2, 16, s.release);
            put(v, 18, 16, s.pid);
            put(v, 34, 22, s.name);
            return v;
        }
        if (is(c, 0x01, 0x46)) {
            groups = groups();
        }
        if (is(c, 0x01, 0x46) || is(c, 0x02, 0x46)) {
            byte[] g = groups.isEmpty() ? new byte[0] : groups.remove(0);
            byte[] r = Arrays.copyOf(new byte[] {c[0], c[1]}, 2 + g.length);
            System.arraycopy(g, 0, r, 2, g.length);
            return r;
        }
        if (is(c, 0x02, 0x40) && c.length == 3) {
            switch (c[2]) {
                case 2: return ascii(s.serial);
                case 4: return ascii(s.name);
                case 6: return ascii(s.boardSerial);
                case 8: return new byte[] {s.hwid};
                default: break;
            }
        }
        return NAK_R;
    }

    private static byte[] ascii(String t) {
        return t.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void put(byte[] v, int off, int n, String t) {
        byte[] b = t.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, v, off, Math.min(n, b.length));
    }

    /** The items (ULE apart) in groups: tag + value byte, or tag|8000 + length + value. */
    private List<byte[]> groups() {
        List<byte[]> g = new ArrayList<>();
        ByteArrayOutputStream cur = new ByteArrayOutputStream();
        int n = 0;
        for (Map.Entry<String, String> e : s.current.entrySet()) {
            int tag = Integer.parseInt(e.getKey(), 16);
            byte[] v = HhsPersonality.unhex(e.getValue());
            if (v.length == 1 && tag < 0x8000) {
                cur.write(tag >> 8);
                cur.write(tag);
            } else {
                cur.write((tag | 0x8000) >> 8);
                cur.write(tag);
                cur.write(v.length);
            }
            cur.write(v, 0, v.length);
            if (++n % GROUP == 0) {
                g.add(cur.toByteArray());
                cur.reset();
            }
        }
        if (cur.size() > 0) {
            g.add(cur.toByteArray());
        }
        return g;
    }
}
