/*
 * Part of the simulated scanner (stands in for a real barcode scanner): the device's state, from
 * which every answer is computed. The faces (firmware, images, audio, statistics) may read and change it and keep
 * their own state in ext.
 */
package simdevice;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.connection.HHRProtocol;

public class SimState {
    public final String type;
    public String name, model, release, bootRelease, serial, boardSerial, pid, mac;
    public byte hwid;
    /** HHS interface type (2 hex), "$hA". */
    public String iface = "01";
    /** Configuration items: code (4 chars) -> value (hex for FRS). */
    public final Map<String, String> current = new LinkedHashMap<>(), user = new LinkedHashMap<>(), master = new LinkedHashMap<>();
    public String ule = "";
    private byte[] uleBuf;
    public volatile boolean serviceMode;
    /** FRS configuration marker (00 08): 'f' factory settings, 'S' changed through the service port. */
    public char marker = 'f';
    public final Map<String, Integer> stats = new ConcurrentHashMap<>();
    /** State of the faces, under their own keys. */
    public final Map<String, Object> ext = new ConcurrentHashMap<>();
    SimScanner scanner;

    public SimState(String type, String model, String release, String serial) {
        this.type = type;
        this.model = model;
        this.release = release;
        this.serial = serial;
        this.boardSerial = "B" + serial;
        this.bootRelease = "B" + release;
        this.mac = String.format("02-00-00-%02X-%02X-%02X", (serial.hashCode() >> 16) & 0xFF, (serial.hashCode() >> 8) & 0xFF, serial.hashCode() & 0xFF);
    }

    /** Master defaults from the product's configuration file, when there is one. */
    void loadMaster(File xml) {
        try {
            Configuration c = new Configuration(xml);
            for (Parameter p : c.getParameters()) {
                if (p.getDefaultValue() != null && !p.getCode().equalsIgnoreCase("7FF8")) {
                    master.put(p.getCode().toUpperCase(), p.getDefaultValue());
                }
            }
        } catch (Exception e) {
            System.err.println("sim: no configuration file " + xml + " (" + e.getMessage() + "): built-in items only");
        }
        if (HHRProtocol.TYPE_FRS.equals(type)) {
            master.putIfAbsent("0001", "0046");
        }
        current.putAll(master);
        user.putAll(master);
    }

    public synchronized String identification() {
        count("identifications");
        Map<String, String> f = new LinkedHashMap<>();
        f.put(HHRProtocol.NAME, name);
        f.put(HHRProtocol.MODEL, model);
        f.put(HHRProtocol.REL, release);
        f.put(HHRProtocol.SN, serial);
        f.put(HHRProtocol.UID, HHRProtocol.TYPE_FRS.equals(type) ? boardSerial : mac);
        f.put(HHRProtocol.PID, pid);
        f.put(HHRProtocol.TYPE, type);
        f.put(HHRProtocol.IMG, "");
        return HHRProtocol.formatIdentification(f);
    }

    public void count(String stat) {
        stats.merge(stat, 1, Integer::sum);
    }

    /** A restart: uncommitted items are lost, service mode ends. */
    public synchronized void restart() {
        current.clear();
        current.putAll(user);
        serviceMode = false;
        count("resets");
    }

    /** Erase to master defaults (HHS "$HA00", FRS restore). */
    public synchronized void restoreMaster() {
        current.clear();
        current.putAll(master);
        iface = "01";
        marker = 'f';
    }

    /** One ULE write: offset u32, total length u32, chunk, FF after the last chunk. */
    public synchronized boolean writeUleChunk(byte[] d) {
        if (d.length < 8) {
            return false;
        }
        ByteBuffer b = ByteBuffer.wrap(d);
        int off = b.getInt(), len = b.getInt(), n = d.length - 8;
        boolean last = n > 0 && d[d.length - 1] == (byte) 0xFF && off + n - 1 == len;
        if (last) {
            n--;
        }
        if (off == 0 || uleBuf == null || uleBuf.length != len) {
            uleBuf = new byte[len];
        }
        if (off < 0 || off + n > len) {
            return false;
        }
        System.arraycopy(d, 8, uleBuf, off, n);
        if (last || off + n == len) {
            ule = new String(uleBuf, java.nio.charset.StandardCharsets.ISO_8859_1);
            count("configWrites");
        }
        return true;
    }

    /** The ULE item as read: offset 0, length, script. */
    public synchronized byte[] readUle() {
        byte[] s = ule.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        return ByteBuffer.allocate(8 + s.length).putInt(0).putInt(s.length).put(s).array();
    }

    /** Sends an unsolicited museo line (CR added) to every open client. */
    public void push(String line) {
        scanner.push(line);
    }
}
