// Stand-in for the maker's legacy.smart.hhr.upfirmware.Upgrade: a whole 1D-1.0 linear upgrade in one call.
package legacy.smart.hhr.upfirmware;

import java.io.File;

import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.util.ProgressMonitorInterface;

public class Upgrade {

    /** Returns 0 when the scanner installed the firmware, 1 when it refused it, 2 on a time-out. */
    public static int upgradeFirmware(String portOrLine, String file, boolean withApplication, boolean withBoot,
            boolean sendImageBin, boolean sendBackupImageBin, boolean checkPid, ProgressMonitorInterface monitor)
            throws Exception {
        FirmwareData data = new FirmwareData(new File(file));
        data.sendApplication = withApplication;
        data.sendBoot = withBoot;
        data.sendImageBin = sendImageBin;
        data.sendBackupImageBin = sendBackupImageBin;
        data.checkPid = checkPid;
        UpgradeFirmwareLinear u = new UpgradeFirmwareLinear(portOrLine, data);
        if (u.resetDevice(monitor, false, true) == null && u.resetDeviceManually(monitor) == null) {
            return 2;
        }
        u.joinDevice(monitor, portOrLine.startsWith("ETHERNET"));
        u.upgradeLinearDownload(monitor);
        return u.waitInstallation1D10(monitor);
    }
}
