// Stand-in for the maker's legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear: linear (1D-1.0 and
// 1D-1.1) firmware download over a serial or Ethernet connection, by the boot-loader protocol of HostFrame.
package legacy.smart.hhr.upfirmware.linear;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

public class UpgradeFirmwareLinear {

    private static final long ANSWER_MS = 3000, FLASH_MS = 60000;

    protected FirmwareData data;
    protected Connection connection;
    protected String devicePid;
    private final String portOrLine;
    private HostFrame host;
    private DeviceFrame device;
    /** Pages chosen at join: label, PID to check ("0" = none), image. */
    private final List<Object[]> pages = new ArrayList<>();

    public UpgradeFirmwareLinear(String portOrLine, FirmwareData data) {
        this.portOrLine = portOrLine;
        this.data = data;
    }

    protected void use(Connection c) {
        connection = c;
        host = new HostFrame(c);
        device = new DeviceFrame(c);
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Puts the scanner into its boot loader: with withReset the application is told to restart into it
     * ("$B"); then the boot loader is asked for its PID, a few times unless skipAutodetect.
     */
    public String resetDevice(ProgressMonitorInterface monitor, boolean skipAutodetect, boolean withReset)
            throws Exception {
        use(Connection.get(data.getDefaultConnectionLine(portOrLine)));
        monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
        if (withReset) {
            connection.sendReceive("$B");
        }
        for (int i = skipAutodetect ? 1 : 10; i > 0 && devicePid == null; i--) {
            echo();
        }
        return devicePid;
    }

    /** Asks the user to reset the scanner and waits up to 50 s for its boot loader. */
    public String resetDeviceManually(ProgressMonitorInterface monitor) throws Exception {
        monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
        long start = System.currentTimeMillis();
        while (devicePid == null && System.currentTimeMillis() - start < 50000 && !monitor.isStopped()) {
            echo();
        }
        return devicePid;
    }

    private void echo() throws Exception {
        host.send(HostFrame.ECHO_B);
        byte[] pid = DeviceFrame.getPID(device.receive());
        devicePid = pid == null ? null : new String(pid, StandardCharsets.US_ASCII);
    }

    public void joinDevice(ProgressMonitorInterface monitor, boolean ethernet) throws Exception {
        join(false);
    }

    public void joinDeviceExtended(ProgressMonitorInterface monitor, boolean ethernet) throws Exception {
        join(true);
    }

    /** 1D-1.0 checks the file's PID at join; 1D-1.1 checks each selected page's PID. */
    protected void join(boolean extended) throws Exception {
        pages.clear();
        if (extended) {
            for (List<?> list : List.of(data.getFirmwareApplicationPageList(), data.getFirmwareBootPageList())) {
                for (Object o : list) {
                    FirmwarePage p = (FirmwarePage) o;
                    if (p.isSelected) {
                        pages.add(new Object[] {p.getLabelBlock(), p.checkPID ? p.getPid() : "0", p.getData()});
                    }
                }
            }
        } else {
            add(data.sendApplication, data.getFirmwareApplicationPageList());
            add(data.sendBoot, data.getFirmwareBootPageList());
            if (data.sendImageBin && data.dfxReader.getFileImageBin() != null) {
                pages.add(new Object[] {"ethimage", "0", Files.readAllBytes(data.dfxReader.getFileImageBin().toPath())});
            }
            if (data.sendBackupImageBin && data.dfxReader.getFileBackupBin() != null) {
                pages.add(new Object[] {"ethbackup", "0", Files.readAllBytes(data.dfxReader.getFileBackupBin().toPath())});
            }
        }
        String pid = data.checkPid && !extended ? data.pid : "0";
        expect("J" + (extended && data.versionControl ? 1 : 0) + "," + pid, ANSWER_MS);
    }

    private void add(boolean send, List<?> list) {
        for (Object o : list) {
            if (send) {
                FirmwarePage p = (FirmwarePage) o;
                pages.add(new Object[] {p.getLabelBlock(), "0", p.getData()});
            }
        }
    }

    public int getNumBlock() {
        int n = 0;
        for (Object[] p : pages) {
            n += (((byte[]) p[2]).length + FirmwareData.BLOCK_SIZE - 1) / FirmwareData.BLOCK_SIZE;
        }
        return n;
    }

    public void upgradeLinearDownload(ProgressMonitorInterface monitor) throws Exception {
        int n = 0;
        for (Object[] p : pages) {
            expect("P" + p[0] + "," + p[1], ANSWER_MS);
            byte[] image = (byte[]) p[2];
            for (int off = 0; off < image.length; off += FirmwareData.BLOCK_SIZE) {
                if (monitor.isStopped()) {
                    throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
                }
                StringBuilder sb = new StringBuilder(String.format("D%08X", off));
                int sum = 0;
                for (int i = off; i < Math.min(off + FirmwareData.BLOCK_SIZE, image.length); i++) {
                    sb.append(String.format("%02X", image[i]));
                    sum += image[i] & 0xFF;
                }
                expect(sb.append(String.format("%02X", sum & 0xFF)).toString(), ANSWER_MS);
                monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"), ++n);
            }
        }
    }

    /** 0: installed, 1: refused by the scanner, 2: no answer while the flash is written. */
    public int waitInstallation1D10(ProgressMonitorInterface monitor) throws Exception {
        host.send(HostFrame.frame("Z"));
        String r = answer(FLASH_MS);
        return r == null ? 2 : r.equals("F") ? 0 : 1;
    }

    public void waitInstallation1D11(ProgressMonitorInterface monitor) throws Exception {
        int r = waitInstallation1D10(monitor);
        if (r != 0) {
            throw new SmartException(LRes.getString(r == 2 ? "UPGRADE_LOAD_WAIT_FLASH_WRITE_TIMEOUT"
                    : "UPGRADE_ERROR_FIRMWARE_LABEL"));
        }
    }

    private String answer(long timeoutMs) throws Exception {
        String s = new String(device.receive(timeoutMs), StandardCharsets.US_ASCII).trim();
        return s.startsWith(":") ? s.substring(1) : null;
    }

    /** Sends one frame and wants :K; :NP is a PID refusal, other answers a transfer error. */
    private void expect(String command, long timeoutMs) throws Exception {
        host.send(HostFrame.frame(command));
        String r = answer(timeoutMs);
        if (r == null) {
            throw new IOException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - no answer to " + command.charAt(0));
        }
        if (r.equals("NP")) {
            throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - "
                    + LRes.getString("PID_LABEL") + " " + devicePid);
        }
        if (!r.equals("K")) {
            throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " (" + r + ")");
        }
    }
}
