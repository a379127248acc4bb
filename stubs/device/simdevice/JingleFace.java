/*
 * Part of the simulated scanner (stands in for a real barcode scanner): its jingle (audio) memory, filled by the
 * download of legacy.smart.jingle.JingleProtocol ("$J" commands in service mode).
 */
package simdevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import legacy.smart.hhr.connection.HHRProtocol;
import legacy.smart.jingle.JingleProtocol;

public final class JingleFace {

    /** Stored files by entry number, the slot table (slot -> entry), the chosen slot and the entry being received. */
    private static final class Memory {
        final Map<Integer, String> names = new TreeMap<>();
        final Map<Integer, byte[]> files = new TreeMap<>();
        final Map<Integer, Integer> slots = new TreeMap<>();
        int slot = -1, entry, size;
        String name;
        ByteArrayOutputStream data;
    }

    private JingleFace() {
    }

    /** Slot -> name of the stored file that sounds for it. */
    public static Map<Integer, String> slots(SimState s) {
        return slots(memory(s));
    }

    private static Map<Integer, String> slots(Memory m) {
        synchronized (m) {
            Map<Integer, String> r = new TreeMap<>();
            m.slots.forEach((slot, entry) -> {
                if (m.files.containsKey(entry)) {
                    r.put(slot, m.names.get(entry));
                }
            });
            return r;
        }
    }

    /** Slot -> content of the file that sounds for it. */
    public static byte[] file(SimState s, int slot) {
        Memory m = memory(s);
        synchronized (m) {
            return m.files.get(m.slots.get(slot));
        }
    }

    static boolean line(SimState s, String line, OutputStream out) throws IOException {
        if (!line.startsWith("$J")) {
            return false;
        }
        SimSession.line(out, s.serviceMode ? reply(memory(s), line) : HHRProtocol.REFUSED);
        return true;
    }

    private static Memory memory(SimState s) {
        return (Memory) s.ext.computeIfAbsent("jingles", k -> new Memory());
    }

    private static String reply(Memory m, String c) {
        synchronized (m) {
            try {
                if (c.equals("$JE")) {
                    m.names.clear();
                    m.files.clear();
                } else if (c.equals("$JECR")) {
                    m.slots.clear();
                    m.slot = -1;
                } else if (c.startsWith("$JM")) {
                    m.slot = Integer.parseInt(c.substring(3), 16);
                } else if (c.startsWith(JingleProtocol.OPEN)) {
                    m.entry = Integer.parseInt(c.substring(3, 5), 16);
                    m.size = Integer.parseInt(c.substring(5, 13), 16);
                    m.name = c.substring(13);
                    m.data = new ByteArrayOutputStream();
                } else if (c.startsWith(JingleProtocol.DATA)) {
                    byte[] b = HexFormat.of().parseHex(c.substring(3));
                    if (m.data == null || b.length > JingleProtocol.BLOCK || m.data.size() + b.length > m.size) {
                        return HHRProtocol.REFUSED;
                    }
                    m.data.write(b, 0, b.length);
                } else if (c.startsWith(JingleProtocol.FINISH)) {
                    byte[] f = m.data == null ? new byte[0] : m.data.toByteArray();
                    m.data = null;
                    if (m.slot < 0 || f.length != m.size || Long.parseLong(c.substring(3), 16) != JingleProtocol.crc(f)) {
                        return HHRProtocol.REFUSED;
                    }
                    m.names.put(m.entry, m.name);
                    m.files.put(m.entry, f);
                    m.slots.put(m.slot, m.entry);
                } else if (c.equals("$JC")) {
                    StringBuilder sb = new StringBuilder(HHRProtocol.OK);
                    slots(m).forEach((slot, name) -> sb.append(sb.length() > 2 ? "," : "").append(String.format("%02X", slot))
                            .append('=').append(name).append(':').append(m.files.get(m.slots.get(slot)).length));
                    return sb.toString();
                } else {
                    return HHRProtocol.UNKNOWN;
                }
                return HHRProtocol.OK;
            } catch (RuntimeException x) {
                return HHRProtocol.REFUSED;
            }
        }
    }
}
