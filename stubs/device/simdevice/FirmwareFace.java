/*
 * Part of the simulated scanner (stands in for a real barcode scanner): its firmware side. It takes every
 * firmware transfer the way the library sends it, checks PIDs and sums, and installs the new release into
 * SimState (so the identification reports it):
 * - boot loader (linear 1D-1.0/1D-1.1 and the 2D boot menu): the ':' frames of
 *   legacy.smart.hhr.upfirmware.linear.HostFrame; "$B" restarts the application into the boot loader; the
 *   echo ":E" is answered in any state, as by a scanner the user has just reset; ":U" takes a 2D image by
 *   XModem-1K;
 * - HHS S37 download: "$D", then one S-record a line (ACK 06 / NAK 15 each), then "$R";
 * - FRS: 15 01 00 (reclaim), 06 00 00 + S-record, 06 10 00/01/02 (SWU package, see UpgradeFirmwareSWU);
 * - the FTP face (argument --ftp <port>, see FirmwareFtp) for the remote upgrade.
 * An S37 file's S0 header names its pid (must be the scanner's) and release; an SWU package starts with the
 * line "SWU pid=..;release=..". The first line of an application image is its release.
 */
package simdevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import legacy.smart.hhr.connection.HHRProtocol;
import legacy.smart.hhr.connection.serial.HHRXModem1K;

public final class FirmwareFace {

    private static final byte ACK = 0x06, NAK = 0x15;

    /** Firmware state of one scanner, kept in SimState.ext. */
    static final class Fw {
        boolean joined, versionControl, s37;
        String s37Release;
        String label;
        ByteArrayOutputStream page;
        /** Pages of the last linear download: label -> image. */
        final Map<String, byte[]> pages = new LinkedHashMap<>();
        ByteArrayOutputStream swu;
        int swuSize, swuCrc, swuState;
    }

    private FirmwareFace() {
    }

    static Fw fw(SimState s) {
        return (Fw) s.ext.computeIfAbsent("firmware", k -> new Fw());
    }

    /** The pages (label -> image) the scanner took in its last linear download. */
    public static Map<String, byte[]> pagesTaken(SimState s) {
        return fw(s).pages;
    }

    static void init(SimState s, String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--ftp")) {
                FirmwareFtp.start(s, Integer.parseInt(args[i + 1]));
            }
        }
    }

    /** HHS lines: boot-loader frames, "$B", and the S37 download ("$D" ... "$R"). */
    static boolean line(SimState s, String line, OutputStream out) throws IOException {
        Fw f = fw(s);
        synchronized (f) {
            if (f.s37 && line.startsWith("$")) {
                f.s37 = false; // "$R" ends the download; the core restarts the scanner
            } else if (f.s37) {
                SimSession.write(out, new byte[] {record(s, f, line) ? ACK : NAK});
                return true;
            }
            if (line.equals("$D")) {
                f.s37 = true;
                f.s37Release = null;
                return true;
            }
            if (line.equals("$B")) {
                SimSession.line(out, HHRProtocol.OK);
                return true;
            }
            if (!line.startsWith(":") || line.length() < 2) {
                return false;
            }
            String a = frame(s, f, line.charAt(1), line.substring(2));
            if (a != null) {
                SimSession.line(out, ":" + a);
            }
            return true;
        }
    }

    private static String frame(SimState s, Fw f, char c, String arg) throws IOException {
        switch (c) {
            case 'E':
                return "I" + s.pid;
            case 'A':
            case 'C':
                if (c == 'C') {
                    s.restoreMaster();
                }
                f.joined = false;
                return "K";
            case 'J':
                if (!arg.matches("[01],.+")) {
                    return "N?";
                }
                f.joined = samePid(s, arg.substring(2));
                f.versionControl = arg.startsWith("1");
                f.pages.clear();
                f.page = null;
                return f.joined ? "K" : "NP";
            case 'P': {
                String[] p = arg.split(",");
                if (!f.joined || !samePid(s, p[1])) {
                    return "NP";
                }
                f.label = p[0];
                f.page = new ByteArrayOutputStream();
                f.pages.put(f.label, new byte[0]);
                return "K";
            }
            case 'D':
                return data(f, arg) ? "K" : "NS";
            case 'Z': {
                boolean ok = f.joined && install(s, f.pages, f.versionControl);
                f.joined = false;
                return ok ? "F" : "R";
            }
            case 'U': {
                SimSession session = SimSession.current();
                byte[] image = new HHRXModem1K(session.in, session.out).receive();
                int n = image.length;
                while (n > 0 && image[n - 1] == HHRXModem1K.SUB) {
                    n--;
                }
                return install(s, Map.of("app", Arrays.copyOf(image, n)), false) ? "F" : "R";
            }
            default:
                return "N?";
        }
    }

    private static boolean data(Fw f, String arg) {
        if (f.page == null || !arg.matches("([0-9A-Fa-f]{2}){5,}")) {
            return false;
        }
        byte[] b = new byte[(arg.length() - 10) / 2];
        int sum = 0;
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(arg.substring(8 + 2 * i, 10 + 2 * i), 16);
            sum += b[i] & 0xFF;
        }
        if (Integer.parseInt(arg.substring(0, 8), 16) != f.page.size()
                || (sum & 0xFF) != Integer.parseInt(arg.substring(arg.length() - 2), 16)) {
            return false;
        }
        f.page.writeBytes(b);
        f.pages.put(f.label, f.page.toByteArray());
        return true;
    }

    /** Writes the "flash": the app image's first line is the new release, the boot image's the boot release. */
    private static boolean install(SimState s, Map<String, byte[]> pages, boolean versionControl) {
        if (pages.isEmpty()) {
            return false;
        }
        String app = firstLine(pages.get("app")), boot = firstLine(pages.get("boot"));
        if (app != null && app.isEmpty() || boot != null && boot.isEmpty()
                || versionControl && app != null && compare(app, s.release) < 0) {
            return false;
        }
        synchronized (s) {
            s.release = app != null ? app : s.release;
            s.bootRelease = boot != null ? boot : s.bootRelease;
        }
        return true;
    }

    private static String firstLine(byte[] image) {
        if (image == null) {
            return null;
        }
        String t = new String(image, StandardCharsets.ISO_8859_1);
        int nl = t.indexOf('\n');
        t = (nl < 0 ? t : t.substring(0, nl)).trim();
        return t.matches("[ -~]{1,32}") ? t : "";
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int num(String[] v, int i) {
        try {
            return i < v.length ? Integer.parseInt(v[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException x) {
            return 0;
        }
    }

    static boolean samePid(SimState s, String pid) {
        String p = pid.trim().replaceFirst("^0[xX]", "");
        return p.equals("0") || p.equalsIgnoreCase(s.pid.replaceFirst("^0[xX]", ""));
    }

    /** One S-record of an S37 download: checked; S0 must name this scanner's pid; S7-S9 installs. */
    private static boolean record(SimState s, Fw f, String line) {
        byte[] d = srecord(line);
        if (d == null) {
            return false;
        }
        if (line.startsWith("S0")) {
            Map<String, String> h = header(new String(d, 2, d.length - 2, StandardCharsets.ISO_8859_1));
            f.s37Release = samePid(s, h.getOrDefault("pid", "-")) ? h.get("release") : null;
            return f.s37Release != null;
        }
        if (line.matches("S[789].*")) {
            if (f.s37Release == null) {
                return false;
            }
            synchronized (s) {
                s.release = f.s37Release;
            }
        }
        return f.s37Release != null;
    }

    /** Address and data bytes of a well-formed S-record, else null. */
    static byte[] srecord(String line) {
        line = line.trim();
        if (!line.matches("S[0-35-9]([0-9A-Fa-f]{2}){3,}")) {
            return null;
        }
        int count = Integer.parseInt(line.substring(2, 4), 16);
        if (line.length() != 4 + 2 * count) {
            return null;
        }
        byte[] b = new byte[count - 1];
        int sum = count;
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(line.substring(4 + 2 * i, 6 + 2 * i), 16);
            sum += b[i] & 0xFF;
        }
        return (~sum & 0xFF) == Integer.parseInt(line.substring(line.length() - 2), 16) ? b : null;
    }

    static Map<String, String> header(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String p : text.split(";")) {
            String[] kv = p.split("=", 2);
            m.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
        }
        return m;
    }

    /** FRS commands of the S37 and SWU upgrades. */
    static boolean frs(SimState s, byte[] cmd, OutputStream out) throws IOException {
        if (cmd.length < 3 || cmd[0] != 0x06 && cmd[0] != 0x15) {
            return false;
        }
        Fw f = fw(s);
        synchronized (f) {
            int op = (cmd[0] & 0xFF) << 16 | (cmd[1] & 0xFF) << 8 | cmd[2] & 0xFF;
            ByteBuffer b = ByteBuffer.wrap(cmd, 3, cmd.length - 3);
            switch (op) {
                case 0x150100:
                    SimSession.frsByte(out, ACK);
                    return true;
                case 0x060000:
                    SimSession.frsByte(out, record(s, f, new String(cmd, 3, cmd.length - 3, StandardCharsets.ISO_8859_1)) ? ACK : NAK);
                    return true;
                case 0x061000:
                    f.swu = new ByteArrayOutputStream();
                    f.swuSize = b.getInt();
                    f.swuCrc = b.getInt();
                    f.swuState = 0;
                    SimSession.frsByte(out, ACK);
                    return true;
                case 0x061001:
                    boolean ok = f.swu != null && b.getInt() == f.swu.size() && f.swu.size() + b.remaining() <= f.swuSize;
                    if (ok) {
                        f.swu.write(cmd, 7, cmd.length - 7);
                    }
                    SimSession.frsByte(out, ok ? ACK : NAK);
                    return true;
                case 0x061002:
                    SimSession.frsReply(out, swuStatus(s, f));
                    return true;
                default:
                    return false;
            }
        }
    }

    private static byte[] swuStatus(SimState s, Fw f) {
        int size = f.swu == null ? 0 : f.swu.size();
        if (f.swuState == 0 && size == f.swuSize && f.swu != null) {
            byte[] p = f.swu.toByteArray();
            CRC32 crc = new CRC32();
            crc.update(p);
            String first = new String(p, 0, Math.min(p.length, 200), StandardCharsets.ISO_8859_1).split("\n", 2)[0];
            Map<String, String> h = header(first.startsWith("SWU ") ? first.substring(4) : "");
            if ((int) crc.getValue() != f.swuCrc) {
                f.swuState = 3;
            } else if (!h.containsKey("release") || !samePid(s, h.getOrDefault("pid", "-")) || h.get("pid").equals("0")) {
                f.swuState = 2;
            } else {
                f.swuState = 1;
                synchronized (s) {
                    s.release = h.get("release");
                }
            }
        }
        return new byte[] {(byte) f.swuState, (byte) (f.swuSize == 0 ? 0 : (long) size * 100 / f.swuSize)};
    }
}
