/*
 * Part of the simulated scanner (stands in for a real barcode scanner): the HHS personality, the
 * museo text protocol of legacy.smart.hhr.connection.HHRProtocol, answered from SimState.
 */
package simdevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import legacy.smart.hhr.connection.HHRProtocol;

class HhsPersonality {
    /** A partial line older than this is dropped (noise from other probes). */
    private static final long LINE_GAP_MS = 1000;
    private final SimState s;
    private final SimSession session;

    HhsPersonality(SimState s, SimSession session) {
        this.s = s;
        this.session = session;
    }

    void run() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        long last = 0;
        int c;
        while ((c = session.in.read()) >= 0) {
            long now = System.currentTimeMillis();
            if (now - last > LINE_GAP_MS) {
                line.reset();
            }
            last = now;
            if (c == HHRProtocol.CR) {
                String l = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
                line.reset();
                if (!l.trim().isEmpty()) {
                    handle(l.trim(), session.out);
                }
            } else if (c != '\n') {
                line.write(c);
            }
        }
    }

    void handle(String l, OutputStream out) throws IOException {
        if (Faces.line(s, l, out)) {
            return;
        }
        int d = l.indexOf('$');
        if (d < 0) {
            return;
        }
        String r = command(l.substring(d));
        if (r != null) {
            SimSession.line(out, r);
        }
    }

    /** The reply line of one museo command, or null for none. */
    String command(String c) {
        synchronized (s) {
            s.count("commands");
            if (c.startsWith("$+")) {
                return c.length() > 2 ? command(c.substring(2)) : null;
            }
            if (c.equals("$!")) {
                return HHRProtocol.OK + s.identification();
            }
            if (c.equals("$S")) {
                s.serviceMode = true;
                return HHRProtocol.OK;
            }
            if (c.equals("$R")) {
                s.restart();
                return HHRProtocol.OK;
            }
            if (c.equals("$r")) {
                s.serviceMode = false;
                return HHRProtocol.OK;
            }
            if (c.equals("$yD")) {
                return HHRProtocol.OK + s.pid;
            }
            if (c.equals("$hA")) {
                return HHRProtocol.OK + s.iface;
            }
            if (c.equals("$T")) {
                StringBuilder sb = new StringBuilder();
                s.stats.forEach((k, v) -> sb.append(sb.length() > 0 ? "," : "").append(k).append('=').append(v));
                return HHRProtocol.OK + sb;
            }
            if (c.startsWith("$c")) {
                String v = s.current.get(c.substring(2));
                return v == null ? HHRProtocol.REFUSED : HHRProtocol.OK + v;
            }
            if (c.equals("$U")) {
                return HHRProtocol.OK + hex(s.readUle());
            }
            if (c.startsWith("$e1")) {
                String p = c.substring(3);
                return p.equals("0") || p.equalsIgnoreCase(s.pid.replaceFirst("^0[xX]", "")) ? HHRProtocol.OK : HHRProtocol.REFUSED;
            }
            if (!s.serviceMode && (c.startsWith("$a") || c.startsWith("$C") || c.startsWith("$HA") || c.startsWith("$As") || c.startsWith("$U"))) {
                return HHRProtocol.REFUSED;
            }
            if (c.equals("$a")) {
                return HHRProtocol.OK + String.join(",", s.current.entrySet().stream().map(e -> e.getKey() + e.getValue()).toArray(String[]::new));
            }
            if (c.startsWith("$C") && c.length() > 6) {
                String code = c.substring(2, 6);
                if (!s.master.containsKey(code)) {
                    return HHRProtocol.REFUSED;
                }
                s.current.put(code, c.substring(6));
                s.count("configWrites");
                return HHRProtocol.OK;
            }
            if (c.startsWith("$HA") && c.length() == 5) {
                if (c.substring(3).equals("00")) {
                    s.restoreMaster();
                } else {
                    s.iface = c.substring(3);
                }
                return HHRProtocol.OK;
            }
            if (c.equals("$As")) {
                s.user.clear();
                s.user.putAll(s.current);
                return HHRProtocol.OK;
            }
            if (c.startsWith("$U")) {
                try {
                    return s.writeUleChunk(unhex(c.substring(2))) ? HHRProtocol.OK : HHRProtocol.REFUSED;
                } catch (RuntimeException e) {
                    return HHRProtocol.REFUSED;
                }
            }
            return HHRProtocol.UNKNOWN;
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    static byte[] unhex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
