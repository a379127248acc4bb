// Stand-in for the maker's legacy.smart.hhr.upfirmware.FirmwareData: reads a DFW firmware file (or the
// DFW inside a DFX package) in the plain text format defined here.
package legacy.smart.hhr.upfirmware;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import legacy.smart.util.SmartException;

/**
 * DFW file: UTF-8 text, one item a line; blank lines and lines starting with '#' are skipped.
 * <pre>
 * protocol=1D-1.0          1D-1.0 (one application and/or boot block) or 1D-1.1 (labelled pages)
 * device=Scanner name
 * release=2.0.0            application release
 * boot=1.0.0               boot release
 * pid=0x1A2B               product id the image is made for
 * linear=true              false: a 2D image, sent by XModem-1K
 * museo=false  usb_kbd=false  reset_label=
 * [app]                    section: [app|boot label pid developer_only]; label, pid and flag are optional
 * 322E302E300A*8A          data line: bytes in hex '*' sum (byte sum modulo 256, two hex digits)
 * </pre>
 * The first line of an application image is its release text: the scanner reports it once installed.
 */
public class FirmwareData {

    /** Bytes sent in one linear data frame. */
    public static final int BLOCK_SIZE = 256;

    public String protocol;
    public String deviceName;
    public String release;
    public String releaseBoot = "";
    public String pid;
    public boolean checkPid = true;
    public boolean sendBoot = false;
    public boolean sendApplication = true;
    public boolean sendImageBin = false;
    public boolean sendBackupImageBin = false;
    public boolean versionControl = true;
    public boolean upgradeFwViaRadio = false;
    public boolean linear = true;
    public boolean isDFX = false;
    public boolean isMuseo = false;
    public boolean usb_kbd = false;
    public String reset_label = "";
    /** The 2D image as hex text. */
    public String hex = "";
    public DFXReader dfxReader = new DFXReader();

    private final List<FirmwarePage> applicationPages = new ArrayList<>();
    private final List<FirmwarePage> bootPages = new ArrayList<>();

    public FirmwareData(File file) throws Exception {
        File dfw = file;
        if (file.getName().toLowerCase().endsWith(".dfx")) {
            isDFX = true;
            dfxReader.read(file);
            if (dfxReader.isError()) {
                return;
            }
            dfw = dfxReader.getFileFirmware();
        }
        read(dfw);
    }

    private void read(File file) throws IOException, SmartException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        FirmwarePage page = null;
        for (int n = 1; n <= lines.size(); n++) {
            String line = lines.get(n - 1).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String[] f = line.substring(1, line.length() - 1).trim().split("\\s+");
                if (!f[0].equals("app") && !f[0].equals("boot")) {
                    throw new SmartException(file.getName() + " line " + n + ": unknown section " + line);
                }
                page = new FirmwarePage(f.length > 1 ? f[1] : f[0], f.length > 2 ? f[2] : pid,
                        f.length > 3 ? f[3] : "false");
                (f[0].equals("boot") ? bootPages : applicationPages).add(page);
            } else if (page != null) {
                page.append(dataLine(line, file.getName() + " line " + n));
            } else {
                header(line, file.getName() + " line " + n);
            }
        }
        if (protocol == null || deviceName == null || release == null || pid == null) {
            throw new SmartException(file.getName() + ": protocol, device, release and pid are required");
        }
        if (!linear && !applicationPages.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (byte b : applicationPages.get(0).getData()) {
                sb.append(String.format("%02X", b));
            }
            hex = sb.toString();
        }
    }

    private void header(String line, String where) throws SmartException {
        int eq = line.indexOf('=');
        if (eq < 0) {
            throw new SmartException(where + ": expected key=value");
        }
        String v = line.substring(eq + 1).trim();
        switch (line.substring(0, eq).trim()) {
            case "protocol": protocol = v; break;
            case "device": deviceName = v; break;
            case "release": release = v; break;
            case "boot": releaseBoot = v; break;
            case "pid": pid = v; break;
            case "linear": linear = Boolean.parseBoolean(v); break;
            case "museo": isMuseo = Boolean.parseBoolean(v); break;
            case "usb_kbd": usb_kbd = Boolean.parseBoolean(v); break;
            case "reset_label": reset_label = v; break;
            default: throw new SmartException(where + ": unknown key " + line);
        }
    }

    private static byte[] dataLine(String line, String where) throws SmartException {
        if (!line.matches("([0-9A-Fa-f]{2})*\\*[0-9A-Fa-f]{2}")) {
            throw new SmartException(where + ": bad data line");
        }
        int star = line.indexOf('*');
        String h = line.substring(0, star);
        byte[] b = new byte[h.length() / 2];
        int sum = 0;
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
            sum += b[i] & 0xFF;
        }
        if ((sum & 0xFF) != Integer.parseInt(line.substring(star + 1), 16)) {
            throw new SmartException(where + ": wrong sum");
        }
        return b;
    }

    public List getFirmwareApplicationPageList() {
        return applicationPages;
    }

    public List getFirmwareBootPageList() {
        return bootPages;
    }

    public int getApplicationNumBlock() {
        return blocks(applicationPages);
    }

    public int getBootNumBlock() {
        return blocks(bootPages);
    }

    private static int blocks(List<FirmwarePage> pages) {
        int n = 0;
        for (FirmwarePage p : pages) {
            n += p.getNumBlock();
        }
        return n;
    }

    /** A bare serial port name becomes an RS-232 line at 115200 N 8 1; a full line is kept. */
    public String getDefaultConnectionLine(String portName) {
        if (portName.startsWith("ETHERNET") || portName.startsWith("RS232:")) {
            return portName;
        }
        return "RS232:" + portName + ":115200:N:8:1";
    }

    @Override
    public String toString() {
        return "FirmwareData[" + protocol + " " + deviceName + " release " + release + " boot " + releaseBoot
                + " pid " + pid + (linear ? " linear" : " 2D") + (isDFX ? " dfx" : "") + " app " + sendApplication
                + " boot " + sendBoot + " checkPid " + checkPid + "]";
    }
}
