/*
 * Runs command-line production tasks against a device reached over a serial port, a USB HID link
 * or an ETHERNET port name, and reports each outcome as an int code (0 on success, negative on
 * failure). Every public entry point builds its connection from the port and line settings held in
 * final fields, so one instance serves one target. The reset paths share the volatile pidHID,
 * which a HID listener sets and clears while polling loops read it. On the HID upgrade path,
 * resetHIDForFirmware must succeed before ufHid is used. The timeouts are parsed once, in the
 * constructor, from the wait, reto and bcto strings.
 */
package com.belnozo.prd;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.upfirmware.DFXReader;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.hhr.upfirmware.JingleDFX;
import legacy.smart.hhr.upfirmware.Upgrade;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.jingle.DownloadAudio;
import legacy.smart.jingle.JingleProtocol;
import legacy.smart.jingle.JpUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

/**
 * Class managing PRD commands.
 * 
 */
public class AladdinPrdExecution {
    static Category log = Category.getInstance(AladdinPrdExecution.class.getName());

    /**
     * action type
     */
    private final String action;

    /**
     * port name
     */
    private final String port;

    /**
     * file name
     */
    private final String file;

    /**
     * rs232: baud rate
     */
    private final String baudrate;

    /**
     * rs232: numero bits
     */
    private final String databits;

    /**
     * rs232: parity
     */
    private final String parity;

    /**
     * firmware section
     */
    private final String section;

    /**
     * check pid
     */
    private final String checkpid;

    /**
     * Block selectors for the 1D-1.1 upgrade when blocksAll is false. Each entry is matched by
     * substring against a page label. A matched entry is removed from this list, so one entry
     * selects at most one page across both page lists. An entry that also contains "false" turns
     * off the PID check for its page.
     */
    private final List<String> blocks;

    /**
     * When true, every application and boot page is selected with the global PID setting, and
     * blocks is ignored.
     */
    private final boolean blocksAll;

    /**
     * Copied into FirmwareData only on the 1D-1.1 paths.
     */
    private final boolean versionControl;

    /**
     * rs232: stop bits
     */
    private final String stopbits;

    /**
     * Raw text behind waitTimeOut, the time the HID reset paths poll for a PID.
     */
    private final String wait;

    /**
     * Raw text behind retoTimeOut, the time resetHID polls for a newly appeared serial port.
     */
    private final String reto;

    private final String bcto;

    /**
     * Compared case-insensitively to "true" in both reset paths to pick start-app-and-delete over
     * plain start-app.
     */
    private final String erase;

    /**
     * Volatile because it is written from the UsbHidFindEvent callbacks and read by the polling
     * loops in resetHID and resetHIDForFirmware; null means no device is currently seen.
     */
    private volatile String pidHID = null;
    /**
     * Both fields are replaced on every HID reset. ufHid is only valid for upgradeFw after
     * resetHIDForFirmware has returned 0.
     */
    private UsbHidTask usbHidTask;
    private UpgradeFirmwareHid ufHid;

    /**
     * waitTimeOut and retoTimeOut are compared against elapsed currentTimeMillis, so they are
     * milliseconds.
     */
    private final long waitTimeOut;
    private final long retoTimeOut;
    private final long bctoTimeOut;

    /**
     * Creates a PRD execution with the given command line parameters.
     */
    public AladdinPrdExecution(final String action, final String port, final String file, final String baudrate,
            final String databits, final String parity, final String stopbits, final String section,
            final String checkpid, final String wait, final String reto, final String bcto, final String erase,
            final List<String> blocks, final boolean blocksAll, final boolean versionControl) {
        super();
        this.action = action;
        this.port = port;
        this.file = file;
        this.baudrate = baudrate;
        this.databits = databits;
        this.parity = parity;
        this.blocks = blocks;
        this.blocksAll = blocksAll;
        this.versionControl = versionControl;
        this.stopbits = stopbits;
        this.section = section;
        this.checkpid = checkpid;
        this.wait = wait;
        this.reto = reto;
        this.bcto = bcto;
        this.erase = erase;
        // Parsed once with the fallbacks given here: 120000 ms (two minutes) for the HID wait,
        // 15000 ms for the port wait, and 1000 for bcto.
        this.waitTimeOut = PrdRetCode.getLong(wait, 120000L);
        this.retoTimeOut = PrdRetCode.getLong(reto, 15000L);
        this.bctoTimeOut = PrdRetCode.getLong(bcto, 1000L);
    }

    /**
     * Clears the cached port list, reads it again and copies the names into a new Vector. resetHID
     * diffs two of these snapshots, and because each call returns its own list, removeAll on one
     * snapshot leaves the other intact.
     */
    public static Vector getPorts() {
        Vector ports = null;
        HHRSerialUtility.clearPortList();
        ConnectionLine.readParamList();
        ports = new Vector();
        ports.addAll(Arrays.asList(ConnectionLine.portNames));
        return ports;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------ USBHID -------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------------------------------------------------

    private void initHID() {
        // If activation throws, the exception is dropped and usbHidTask keeps its previous value.
        // pidHID is then never set by this call, so a caller's poll ends by timeout with -1003.
        try {
            usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {

                @Override
                public void hidFound(String pid) {
                    AladdinPrdExecution.this.pidHID = pid;

                }

                @Override
                public void hidLose() {
                    AladdinPrdExecution.this.pidHID = null;
                }
            });
            usbHidTask.setSuspendFind(false);
        } catch (Exception x) {
        }
    }

    /**
     * Waits up to waitTimeOut for a HID PID, snapshots the serial ports, and asks the device to
     * start its application. It then waits up to retoTimeOut for a serial port that was not there
     * before, opens it at 9600 8N1, asks for identification, and expects "$>" to "$S" before
     * sending commands. Returns -1003 when no PID is seen, -4 for any other service-mode answer
     * including null, the sendCommands code, or -1002 when the start is refused or no answering
     * port appears in time.
     */
    private int resetHID(String commands[]) throws Exception {
        initHID();

        ufHid = new UpgradeFirmwareHid(null, usbHidTask);

        if (port.startsWith("USBCOM")) {
            PrdRetCode.printMsg("Reset device manually keeping trigger pulled");
        } else if (port.startsWith("USBHID")) {
        }

        long timeS = System.currentTimeMillis();
        // Polls every 500 ms, so with the 120000 ms default there are at most about 240 checks
        // before giving up.
        while ((System.currentTimeMillis() - timeS) < waitTimeOut) {
            if (pidHID != null) {
                break;
            }
            Thread.sleep(500);
        }

        if (pidHID == null) {
            log.error("HID not found: timeout " + (System.currentTimeMillis() - timeS));
            return -1003;
        }
        PrdRetCode.printMsg("find pidHID: " + pidHID);

        // Taken before the application is started, so a port created by the restarted device shows
        // up in the set difference. For example, start {COM3} and later {COM3, COM17} leaves
        // COM17.
        Vector startPorts = getPorts();
        boolean ok = false;

        if (erase.equalsIgnoreCase("true")) {
            ok = ufHid.startAppAndDelete();
        } else {
            ok = ufHid.startApp();
        }

        if (ok) {

            timeS = System.currentTimeMillis();

            while ((System.currentTimeMillis() - timeS) < retoTimeOut) {
                Vector endPorts = getPorts();
                endPorts.removeAll(startPorts);

                // The 2 s pause comes after the snapshot and before the new port is opened. It
                // also paces the loop when nothing new has appeared, so a 15000 ms window allows
                // about seven passes.
                Thread.sleep(2000);

                if (endPorts.size() > 0) {
                    // Only the first new port is tried. If it gives no identification, the loop
                    // keeps polling until retoTimeOut runs out.
                    String newPort = (String) endPorts.get(0);
                    // RS232:COM17:9600:N:8:1
                    String connectionLine = "RS232:" + newPort + ":9600:N:8:1";
                    Connection connection = Connection.get(connectionLine);

                    String id = connection.sendReceive("$+$!");
                    PrdRetCode.printMsg("device found: " + id);
                    if (id != null) {
                        String response = connection.sendReceive("$S");
                        PrdRetCode.printMsg("device service mode response: " + response);
                        // StringUtils.equals is null-safe, so a missing answer falls to -4 rather
                        // than throwing.
                        if (StringUtils.equals(response, "$>")) {

                            if (commands != null) {
                                return sendCommands(connection, commands);
                            } else {
                                return 0;
                            }
                        } else {
                            return -4;
                        }
                    }
                }
            }
        }

        return -1002;
    }

    /**
     * Sends each non-null command in order. It stops at the first response containing "?" or "%"
     * and returns -5, so later commands are not sent; -1002 when a command gets no answer. Returns
     * 0 when all are accepted.
     */
    private int sendCommands(Connection connection, String commands[]) throws Exception {
        for (String command : commands) {
            // Null entries are skipped, so callers may pass arrays with empty slots.
            if (command != null) {
                String response = connection.sendReceive(command);
                PrdRetCode.printMsg("device command response: " + response);

                if (response == null) {
                    return -1002;
                }
                // Reached only for non-null responses, so contains cannot throw here.
                if (response.contains("?") || response.contains("%")) {
                    return -5;
                }
            }
        }
        return 0;
    }

    /**
     * Runs the same PID wait as resetHID, but stops once the PID is found without starting the
     * application. It returns 0 or -1003 and leaves ufHid bound to the new usbHidTask for
     * upgradeFw.
     */
    private int resetHIDForFirmware() throws Exception {
        initHID();

        ufHid = new UpgradeFirmwareHid(null, usbHidTask);

        if (port.startsWith("USBCOM")) {
            PrdRetCode.printMsg("Reset device manually keeping trigger pulled");
        } else if (port.startsWith("USBHID")) {
            PrdRetCode.printMsg("Start searching a USB HID device");
        }

        long timeS = System.currentTimeMillis();

        while ((System.currentTimeMillis() - timeS) < waitTimeOut) {
            if (pidHID != null) {
                break;
            }
            Thread.sleep(500);
        }

        if (pidHID == null) {
            log.error("Reset HID for FirmwareUpgrade. No PID found. The device is not entered in boot or no device is available on the host. Timeout "
                    + (System.currentTimeMillis() - timeS));
            return -1003;
        }
        PrdRetCode.printMsg("Reset HID for FirmwareUpgrade. Find pidHID: " + pidHID);

        return 0;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------- COM PORT -------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------------------------------------------------

    private int resetCom(String commands[]) throws Exception {
        new UpgradeFirmwareLinear(port, null);

        // Opens the port at 9600 8N1, switches the same connection to 115200, and sends echo
        // frames until a reply carries a PID or 50 s pass. It then starts the application, with or
        // without delete depending on erase, and pauses. After that it returns to the 9600 line,
        // asks for identification and sends the commands. Returns -1002 when no PID arrives or
        // identification gets no answer.
        String pid = null;
        PrdRetCode.printMsg("Reset device manually keeping trigger pulled");

        // Configuring serial port at 9600 baud to reset device.
        String defConnectionLine = "RS232:" + port + ":9600:N:8:1";
        Connection connection = Connection.get(defConnectionLine);

        // Configuring serial port at 115200 baud to exchange SDS command.
        String resetConnectionLine = ConnectionLine.setSpeed(defConnectionLine, "115200");
        connection.setConnectionLine(resetConnectionLine);

        HostFrame hf = new HostFrame(connection);
        DeviceFrame df = new DeviceFrame(connection);
        byte[] b = null;

        long timeS = System.currentTimeMillis();
        // Each pass sends an echo, waits 2 ms, reads, then waits 50 ms. The 50000 ms limit
        // therefore allows at most about 960 attempts, fewer once send and receive time is
        // counted.
        while ((System.currentTimeMillis() - timeS) < 50000) { // 50 sec.
            if (pid != null) {
                break;
            }

            log.debug("send " + new String(HostFrame.ECHO_B));
            hf.send(HostFrame.ECHO_B);

            Thread.sleep(2);

            b = df.receive();
            // Only a non-empty frame is parsed. getPID may still return null, and then the loop
            // carries on.
            if (b.length > 0) {
                byte[] pidB = DeviceFrame.getPID(b);
                if (pidB != null) {
                    // The hex PID only marks that the device answered; it is not used afterwards.
                    pid = SmartUtil.bytesToHex(pidB);
                }
            }

            Thread.sleep(50);
        }
        if (pid != null) {
            if (erase.equalsIgnoreCase("true")) {
                log.debug("send start app. and delete:" + new String(HostFrame.START_APP_AND_DELETE_B));
                hf.send(HostFrame.START_APP_AND_DELETE_B);

                // The pause length comes from ARes, with 8000 ms as the fallback. It is a separate
                // key from the plain start-app branch, so the two can be tuned apart.
                long timeout = ARes.getInt("force_device_connectiom_delete_conf_timeout", 8000);
                log.debug("force_device_connectiom_delete_conf_timeout: " + timeout);
                Thread.sleep(timeout);
            } else {
                log.debug("send start app.:" + new String(HostFrame.START_APP_B));
                hf.send(HostFrame.START_APP_B);
                long timeout = ARes.getInt("force_device_connectiom_rs232_timeout", 8000);
                log.debug("force_device_connectiom_rs232_timeout: " + timeout);
                Thread.sleep(timeout);
            }

            // The application answers on the 9600 line again. Unlike the HID path, no "$S"
            // service-mode step comes before the commands.
            connection.setConnectionLine(defConnectionLine);
            String id = connection.sendReceive("$+$!");
            if (id != null) {
                if (commands != null) {
                    return sendCommands(connection, commands);
                } else {
                    return 0;
                }
            }
        }

        return -1002;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------- TEST COMPORT----------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------------------------------------------------

    public int TestComPort() throws IOException {
        // Opens the configured serial line and asks the device to identify: 0 when it answers,
        // -1002 when it does not, -1001 when the line does not open.
        try {
            // The line fields run in the order port, baud rate, parity, data bits, stop bits. This
            // differs from the constructor's order, where data bits come before parity.
            Connection connection = Connection.get("RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":" + stopbits);
            String id = connection.sendReceive("$+$!");
            PrdRetCode.printMsg("device found: " + id);
            connection.close();
            return id != null ? 0 : -1002;
        } catch (Exception x) {
            PrdRetCode.printMsg("port not opened: " + x);
            return -1001;
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------ ATTACH TERMINAL ----------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    public int testCommand(final String[] commands) throws Exception {

        // Uses the configured line exactly as given, with no reset or service-mode step. The
        // result is whatever sendCommands returns.
        String defConnectionLine = "RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":" + stopbits;
        Connection connection = Connection.get(defConnectionLine);

        return sendCommands(connection, commands);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------ FORCE CONNECTION ---------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------------------------------------------------

    public int forceConnection(String[] commands) throws Exception {
        // Only ports starting with "COM" or "/dev/tty" use the serial reset. USBHID and USBCOM names
        // take the HID path here.
        int retCode = 0;

        // A port named "ETHERNET" also falls through to resetHID here.
        if (port.startsWith("COM") || port.startsWith("/dev/tty")) {
            retCode = resetCom(commands);
        } else {
            retCode = resetHID(commands);
        }

        return retCode;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------ UPGRADE ------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    private ProgressMonitorInterface monitor = new ProgressMonitorInterface() {
        // Console progress monitor shared by the firmware and audio paths. setCurrent("Download",
        // 40) prints "Download: 40%".
        @Override
        public void setCurrent(final String mes, final int value) {
            System.out.println(mes + ": " + value + "%");
        }

        @Override
        public void setCurrent(final String mes) {
            System.out.println(mes);
        }

        @Override
        public boolean isStopped() {
            // Always false, so the isStopped checks in upgradeLinear_1D11 never end an upgrade
            // early when given this monitor.
            return false;
        }

        @Override
        public boolean isConsole() {
            return true;
        }
    };

    /**
     * Routes a firmware upgrade by port name and by the protocol read from the firmware file. COM,
     * /dev/tty and ETHERNET ports use the linear 1D-1.1 path (not allowed on ETHERNET, which gives
     * -3) or Upgrade.upgradeFirmware for 1D-1.0, mapping failure to -3. Any other port takes the
     * HID path, which joins, downloads and waits for installation. Its result is the code from
     * resetHIDForFirmware: 0 once a device is found, -1003 otherwise.
     */
    public int upgradeFw() throws Exception {
        boolean withApplication = false;
        boolean withBoot = false;
        boolean checkPid = true;
        boolean sendImageBin = false;
        boolean sendbackUpImageBin = false;

        // Matched case-insensitively: application, boot, BOTH (both), ALL (both plus image and
        // backup), ethImage, ethBackup. Any other value leaves every flag false. These flags feed
        // only the 1D-1.0 calls; 1D-1.1 selection comes from blocks and blocksAll instead.
        if (section.equalsIgnoreCase("application")) {
            withApplication = true;
            withBoot = false;
        } else if (section.equalsIgnoreCase("boot")) {
            withApplication = false;
            withBoot = true;
        } else if (section.equalsIgnoreCase("BOTH")) {
            withApplication = true;
            withBoot = true;
        } else if (section.equalsIgnoreCase("ALL")) {
            withApplication = true;
            withBoot = true;
            sendImageBin = true;
            sendbackUpImageBin = true;
        } else if (section.equalsIgnoreCase("ethImage")) {
            sendImageBin = true;
        } else if (section.equalsIgnoreCase("ethBackup")) {
            sendbackUpImageBin = true;
        }

        // The PID check stays on unless the text is "false" in any case; any other value keeps it
        // on.
        if (checkpid.equalsIgnoreCase("false")) {
            checkPid = false;
        }

        // An ETHERNET port string is passed to Upgrade.upgradeFirmware unchanged for 1D-1.0.
        if ((port.startsWith("COM")) || (port.startsWith("/dev/tty")) || (port.startsWith("ETHERNET"))) {
            FirmwareData fwData = new FirmwareData(new File(this.file));

            if (fwData.protocol.contentEquals("1D-1.1")) {

                if (port.startsWith("ETHERNET")) {
                    System.out.println(
                            "Firmware Upgrade is not yet supported the 1D-1.1 protocol via ETHERNET.");

                    return -3;
                } else {

                    log.debug("SDS : protocol 1D-1.1");
                    fwUpgradeManagementExtended(fwData, checkPid);

                    boolean bRet = false;
                    // A /dev/tty port is passed as a full RS232 line built from the configured
                    // settings, while a COM name is passed bare.
                    if (port.startsWith("/dev/tty")) {
                        // RS232:COM17:9600:N:8:1
                        String defConnectionLine = "RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":"
                                + stopbits;
                        // withReset is true on both calls, so upgradeLinear_1D11 skips port
                        // auto-detection.
                        bRet = upgradeLinear_1D11(monitor, defConnectionLine, fwData, true);
                    } else {
                        bRet = upgradeLinear_1D11(monitor, port, fwData, true);
                    }

                    if (bRet) {
                        return 0;
                    } else {
                        return -3;
                    }
                }
            } else {
                log.debug("SDS : protocol 1D-1.0");
            }

            int ret;

            if (port.startsWith("/dev/tty")) {
                // RS232:COM17:9600:N:8:1
                String defConnectionLine = "RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":"
                        + stopbits;
                ret = Upgrade.upgradeFirmware(defConnectionLine, this.file, withApplication, withBoot, sendImageBin,
                        sendbackUpImageBin, checkPid, monitor);
            } else {
                ret = Upgrade.upgradeFirmware(this.port, this.file, withApplication, withBoot, sendImageBin,
                        sendbackUpImageBin, checkPid, monitor);
            }

            if (ret == 0) {
                return 0;
            } else {
                return -3;
            }
        } else {
            // The listener is started before the file is parsed. resetHIDForFirmware starts it
            // again and then waits for the PID.
            initHID();

            FirmwareData fwData = new FirmwareData(new File(this.file));

            if (fwData.protocol.contentEquals("1D-1.1")) {
                log.debug("SDS : protocol 1D-1.1");
                fwUpgradeManagementExtended(fwData, checkPid);
            } else {
                log.debug("SDS : protocol 1D-1.0");
                // On the HID 1D-1.0 path, only the application, boot and PID flags reach fwData;
                // the ethImage and ethBackup flags are not used on this branch.
                fwData.sendApplication = withApplication;
                fwData.sendBoot = withBoot;
                fwData.checkPid = checkPid;
            }

            int retCode = resetHIDForFirmware();

            if (retCode == 0) {
                log.debug("SDS: HID DEVICE FOUND");

                // ufHid was created by resetHIDForFirmware, so this must stay inside the retCode
                // == 0 branch.
                ufHid.setFwData(fwData);

                // The sequence is join, download, then wait for installation. Join and wait each
                // use the variant matching the protocol, and download is shared.
                if (fwData.protocol.contentEquals("1D-1.1")) {
                    ufHid.joinDeviceExtended(monitor);
                } else {
                    ufHid.joinDevice(monitor);
                }

                ufHid.upgradeLinearDownload(monitor);

                if (fwData.protocol.contentEquals("1D-1.1")) {
                    ufHid.waitInstallation1D11(monitor);
                } else {
                    ufHid.waitInstallation1D10(monitor);
                }
            } else {
                log.debug("SDS: NO HID DEVICE");
            }

            return retCode;
        }
    }

    /**
     * Marks which application and boot pages a 1D-1.1 upgrade sends, in one of three modes. With
     * blocksAll, every page is selected. With a non-empty blocks list, only pages whose label is a
     * substring of an entry are selected. Otherwise, every page not marked developer-only is
     * selected. For example, entry "app:false" and label "app" select that page with checkPID
     * false, set sendApplication, and remove the entry.
     */
    private void fwUpgradeManagementExtended(FirmwareData fwData, boolean checkPid) {
        log.debug("----------------------------------- Manage Command line iputs for 1D-1.1 protocol ------------------------------------------------");

        fwData.versionControl = versionControl;
        System.out.println("versionControl = " + fwData.versionControl);
        log.debug("versionControl = " + fwData.versionControl);

        fwData.checkPid = checkPid;
        // Computed once, before either loop. The list shrinks as entries match, but the mode stays
        // listed even when no entry matches any page. In listed mode, unmatched pages keep
        // whatever isSelected and checkPID they already had.
        boolean listed = blocks.size() > 0;
        // Reset here and set again only by a page whose label, lowercased, is "app". Label
        // matching against the entries themselves is case-sensitive.
        fwData.sendApplication = false;
        for (int index = 0; index < fwData.getFirmwareApplicationPageList().size(); index++) {
            FirmwarePage fp = (FirmwarePage) fwData.getFirmwareApplicationPageList().get(index);

            if (blocksAll) {
                if (fp.getLabelBlock().toLowerCase().contentEquals("app")) {
                    fwData.sendApplication = true;
                    log.debug("blocksAll - " + fp.getLabelBlock() + ": APP isSelected = " + fwData.sendApplication
                            + "; checkPid = " + fwData.checkPid);
                    System.out.println("blocksAll - " + fp.getLabelBlock() + ": APP isSelected = "
                            + fwData.sendApplication + "; checkPid = " + fwData.checkPid);
                }

                fp.isSelected = true;
                fp.checkPID = checkPid;
                log.debug("blocksAll - " + fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = "
                        + fp.checkPID);
                System.out.println("blocksAll - " + fp.getLabelBlock() + ": isSelected = " + fp.isSelected
                        + "; checkPid = " + fp.checkPID);
            } else {
                if (listed) {
                    for (int i = 0; i < blocks.size(); i++) {
                        if (blocks.get(i).contains(fp.getLabelBlock())) {
                            if (fp.getLabelBlock().toLowerCase().contentEquals("app")) {
                                fwData.sendApplication = true;
                                log.debug(fp.getLabelBlock() + ": APP isSelected = " + fwData.sendApplication
                                        + "; checkPid = " + fwData.checkPid);
                                System.out.println(fp.getLabelBlock() + ": APP isSelected = "
                                        + fwData.sendApplication + "; checkPid = " + fwData.checkPid);

                            }
                            fp.isSelected = true;
                            // The page's PID check is off when its entry contains "false" or the
                            // global check is off. For example, "boot" with global true gives
                            // true, and "boot:false" gives false.
                            if (blocks.get(i).contains("false") || !checkPid) {
                                fp.checkPID = false;
                            } else {
                                fp.checkPID = true;
                            }
                            // Removing shifts later indices, but the break that follows exits at
                            // once, so no entry is skipped.
                            blocks.remove(i);
                            log.debug(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = "
                                    + fp.checkPID);
                            System.out.println(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = "
                                    + fp.checkPID);
                            break;
                        }

                    }
                } else {
                    fp.checkPID = checkPid;

                    // Only the text "true" (any case) excludes a developer-only page; the app page
                    // then carries that choice into sendApplication.
                    if (fp.getDeveloper_only().equalsIgnoreCase("true")) {
                        fp.isSelected = false;
                    } else {
                        fp.isSelected = true;
                        log.debug(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = "
                                + fp.checkPID);
                        System.out.println(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = "
                                + fp.checkPID);

                    }

                    if (fp.getLabelBlock().toLowerCase().contentEquals("app")) {
                        fwData.sendApplication = fp.isSelected;
                        log.debug(fp.getLabelBlock() + ": APP isSelected = " + fwData.sendApplication + "; checkPid = "
                                + fwData.checkPid);
                        System.out.println(fp.getLabelBlock() + ": APP isSelected = " + fwData.sendApplication
                                + "; checkPid = " + fwData.checkPid);
                    }
                }
            }
        }

        // Boot pages follow the same three modes, with the "boot" label driving sendBoot.
        fwData.sendBoot = false;
        for (int bootIndex = 0; bootIndex < fwData.getFirmwareBootPageList().size(); bootIndex++) {
            FirmwarePage fp = (FirmwarePage) fwData.getFirmwareBootPageList().get(bootIndex);

            if (blocksAll) {
                if (fp.getLabelBlock().toLowerCase().contentEquals("boot")) {
                    fwData.sendBoot = true;
                    log.debug("blocksAll - " + fp.getLabelBlock() + ": BOOT isSelected = " + fwData.sendBoot);
                    System.out.println("blocksAll - " + fp.getLabelBlock() + ": BOOT isSelected = " + fwData.sendBoot);
                }

                fp.isSelected = true;
                fp.checkPID = checkPid;
                log.debug("blocksAll - " + fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = "
                        + fp.checkPID);
                System.out.println("blocksAll - " + fp.getLabelBlock() + ": isSelected = " + fp.isSelected
                        + "; checkPid = " + fp.checkPID);
            } else {
                if (listed) {
                    for (int i = 0; i < blocks.size(); i++) {
                        if (blocks.get(i).contains(fp.getLabelBlock())) {
                            if (fp.getLabelBlock().toLowerCase().contentEquals("boot")) {
                                fwData.sendBoot = true;
                                log.debug(fp.getLabelBlock() + ": BOOT isSelected = " + fwData.sendBoot);
                                System.out.println(fp.getLabelBlock() + ": BOOT isSelected = " + fwData.sendBoot);
                            }
                            fp.isSelected = true;
                            if (blocks.get(i).contains("false") || !checkPid) {
                                fp.checkPID = false;
                            } else {
                                fp.checkPID = true;
                            }
                            blocks.remove(i);
                            log.debug(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = "
                                    + fp.checkPID);
                            System.out.println(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = "
                                    + fp.checkPID);
                            break;
                        }

                    }
                } else {
                    fp.checkPID = checkPid;
                    if (fp.getDeveloper_only().equalsIgnoreCase("true")) {
                        fp.isSelected = false;
                    } else {
                        fp.isSelected = true;
                        log.debug(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = "
                                + fp.checkPID);
                        System.out.println(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = "
                                + fp.checkPID);
                    }

                    if (fp.getLabelBlock().toLowerCase().contentEquals("boot")) {
                        fwData.sendBoot = fp.isSelected;
                        log.debug(fp.getLabelBlock() + ": BOOT isSelected = " + fwData.sendBoot);
                        System.out.println(fp.getLabelBlock() + ": BOOT isSelected = " + fwData.sendBoot);
                    }
                }
            }
        }
    }

    /**
     * Resets the device over the given port or line, falling back to a manual reset when no PID
     * comes back. It then joins, downloads and waits for 1D-1.1 installation. Returns false when
     * no PID is obtained or the monitor reports a stop, and true once waitInstallation1D11
     * returns.
     */
    private boolean upgradeLinear_1D11(ProgressMonitorInterface monitorL, String mPortString, FirmwareData mFirmwareData,
            boolean withReset) throws Exception {
        UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(mPortString, mFirmwareData);

        String pid = null;

        boolean skipAutodetect = true;
        // Auto-detection runs only when withReset is false; both callers in this class pass true.
        if (!withReset) { // with COM port auto detection
            skipAutodetect = false;
        }

        pid = upgradeFirmware.resetDevice(monitorL, skipAutodetect, withReset);
        if (monitorL.isStopped()) {
            return false;
        }

        if (pid == null) {
            pid = upgradeFirmware.resetDeviceManually(monitorL);
            if (monitorL.isStopped()) {
                return false;
            }
        }

        if (pid == null) {
            return false;
        }

        upgradeFirmware.joinDeviceExtended(monitorL, false);
        if (monitorL.isStopped()) {
            return false;
        }

        upgradeFirmware.upgradeLinearDownload(monitorL);
        upgradeFirmware.waitInstallation1D11(monitorL);

        return true;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------ AUDIO --------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    public int upgradeAudio() throws Exception {
        // Downloads the jingles of a DFX file over the configured serial line. The steps are:
        // identify, enter service mode, switch the line to service, run the $JE/$JECR setup, send
        // each jingle, list the result, then return to operative mode. Exceptions are logged, not
        // rethrown, and return -1. The connection is closed in every case.
        int retCode = 0;

        // Kept null until the line opens, so the finally block only closes a connection that
        // exists.
        Connection connection = null;
        try {
            DFXReader dfxReader = new DFXReader().read(new File(this.file));
            System.out.println("-------------");

            String connectionLine = "RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":" + stopbits;
            connection = Connection.get(connectionLine);
            connection.setMuseo(true);
            // The identification answer is not checked. Only the answers that follow go through
            // testResponse, each of which must start with "$>".
            String response = connection.sendReceive("$+$!");

            connection.clearRx(-1L);

            response = connection.sendReceive("$S");
            testResponse(response);

            // The line is rewritten only after "$S" has been accepted, and all later commands use
            // the rewritten line.
            connection.setConnectionLine(ConnectionLine.setMuseoService(connectionLine));

            response = connection.sendReceive("$JE");
            testResponse(response);

            response = connection.sendReceive("$JECR");
            testResponse(response);

            JingleProtocol jp = new JingleProtocol();

            int ret;
            // Starts at 1 and grows by one per jingle, so the n-th jingle in getJingles()
            // iteration order is given n.
            int ameCounter = 1;
            for (Integer index : dfxReader.getJingles().keySet()) {
                JingleDFX jingleDFX = dfxReader.getJingles().get(index);
                // The jingle index is formatted by JpUtil.toHexString2. Its answer must be
                // accepted before the download for that jingle starts.
                response = connection.sendReceive("$JM" + JpUtil.toHexString2(index));
                testResponse(response);
                DownloadAudio da = new DownloadAudio(jp, connection, jingleDFX.wavName,
                        new File(jingleDFX.file));
                da.setDownload(true);
                da.setAme(jingleDFX.sapName, ameCounter);
                ameCounter++;
                da.setDownload(true);

                ret = -1;
                // go() is called until it returns -1 or 100. -1 passes -1007 to AladdinPrd.end and
                // also exits the loop; any other value prints the current phase message.
                do {
                    ret = da.go();
                    if (ret == -1) {
                        log.error("Jingle " + da.faseMessage + ": " + da.errorMessage);
                        AladdinPrd.end(-1007);
                    } else {
                        monitor.setCurrent(da.faseMessage);
                    }

                } while ((ret != -1) && (ret != 100));
            }

            // show SAP files by memory :
            response = connection.sendReceive("$JC");
            testResponse(response);

            // testResponse has already required the "$>" prefix, and these two characters are cut
            // off here. For example, "$>abc" prints as "abc".
            response = response.substring(2);
            System.out.println("\n-----------------------------------------");
            System.out.println("sap wav files downloaded:");
            System.out.println(response);
            System.out.println("-----------------------------------------");

            // Go to operative mode
            connection.send("$R");
        } catch (Exception x) {
            // Any failure, including a missing file or a null answer, yields -1, and the finally
            // block still closes the line.
            log.error("AudioUpgrade", x);
            retCode = -1;
        } finally {
            if (connection != null) {
                connection.close();
            }
        }

        return retCode;
    }

    /**
     * Hands -1006 to AladdinPrd.end for any answer not starting with "$>". A null answer throws
     * NullPointerException here, which upgradeAudio's catch turns into -1.
     */
    private void testResponse(String response) {
        if (!response.startsWith("$>")) {
            AladdinPrd.end(-1006);
        }
    }
}
