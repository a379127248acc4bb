/*
 * Stand-in for the external updater program that the firmware page runs for OEM ZIP packages
 * (BasicUpdater/BasicUpdater.exe is its launcher). Arguments: -i <serial port | Usb> [-b "<baud> <data bits>
 * <parity 0 none, 1 odd, 2 even> <stop bits>"] -p <package.zip> [-t pkg]. It sends the package's DFW firmware
 * (the application; with -t pkg every block) to the scanner's boot loader ("Usb": the scanner reached the way
 * UsbHidTask reaches it) and reports on standard output in the lines the page reads.
 */
package basicupdater;

import com.belnozo.model.firmware.ZipFirmwareData;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.util.ARes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

public final class BasicUpdater {

    private BasicUpdater() {
    }

    public static void main(String[] args) throws Exception {
        String port = "", baud = "115200 8 0 1", pkg = "";
        boolean whole = false;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "-i": port = args[i + 1]; break;
                case "-b": baud = args[i + 1]; break;
                case "-p": pkg = args[i + 1]; break;
                case "-t": whole = args[i + 1].equals("pkg"); break;
                default: break;
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        do {
            System.out.println(update(port, baud, new File(pkg), whole));
            System.out.println("Do you want to prefrom another update with the same package? (Y/N)");
        } while (String.valueOf(in.readLine()).trim().equalsIgnoreCase("Y"));
        System.exit(0);
    }

    private static String update(String port, String baud, File pkg, boolean whole) {
        if (!pkg.isFile()) {
            return "Input package not found";
        }
        FirmwareData data;
        try {
            data = new FirmwareData(new ZipFirmwareData(pkg).extractFirmware());
        } catch (Exception x) {
            return "Metadata parsing error: " + x.getMessage();
        }
        data.sendBoot = whole;
        String[] b = baud.trim().split("\\s+");
        String line = port.equals("Usb") ? HHRSocket.getConnectionLineByIp(ARes.getString("usbHidHost", ""))
                : "RS232:" + port + ":" + b[0] + ":" + "NOE".charAt(Integer.parseInt(b[2])) + ":" + b[1] + ":" + b[3];
        UpgradeFirmwareLinear u = new UpgradeFirmwareLinear(line, data);
        ProgressMonitorInterface console = new ProgressMonitorInterface() {
            @Override
            public void setCurrent(String status, int current) {
                System.out.println("Transferring " + current * 100 / Math.max(1, u.getNumBlock()) + "%");
            }

            @Override
            public void setCurrent(String status) {
            }

            @Override
            public boolean isStopped() {
                return false;
            }

            @Override
            public boolean isConsole() {
                return true;
            }
        };
        try {
            if (u.resetDevice(console, false, true) == null) {
                return "Unable to hook the bootloader";
            }
        } catch (Exception x) {
            return "Updater execution error: " + x.getMessage();
        }
        try {
            u.joinDevice(console, false);
        } catch (SmartException x) {
            return "The package is incompatible with the current device";
        } catch (Exception x) {
            return "Transfer file error: " + x.getMessage();
        }
        try {
            u.upgradeLinearDownload(console);
            return u.waitInstallation1D10(console) == 0 ? "Update successful" : "Rule checking error: the device refused the firmware";
        } catch (Exception x) {
            return "Transfer file error: " + x.getMessage();
        }
    }
}
