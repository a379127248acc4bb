// Stand-in for the maker's legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareHid: linear firmware download to a
// scanner whose boot loader UsbHidTask found (no HID device can be attached here: the task's link reaches the
// simulated scanner).
package legacy.smart.hhr.upfirmware.linear;

import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.util.ProgressMonitorInterface;

public class UpgradeFirmwareHid extends UpgradeFirmwareLinear {

    private final UsbHidTask task;

    public UpgradeFirmwareHid(FirmwareData data, UsbHidTask task) {
        super(null, data);
        this.task = task;
    }

    public void setFwData(FirmwareData data) {
        this.data = data;
    }

    /** Takes the task's link; the task's find stays off it from then on, so no echo answer comes into the join. */
    private void open() throws Exception {
        task.setSuspendFind(true);
        use(task.getConnection());
        devicePid = task.getPid();
    }

    public void joinDevice(ProgressMonitorInterface monitor) throws Exception {
        open();
        join(false);
    }

    public void joinDeviceExtended(ProgressMonitorInterface monitor) throws Exception {
        open();
        join(true);
    }

    public boolean startApp() throws Exception {
        return start(HostFrame.START_APP_B);
    }

    public boolean startAppAndDelete() throws Exception {
        return start(HostFrame.START_APP_AND_DELETE_B);
    }

    private boolean start(byte[] frame) throws Exception {
        open();
        new HostFrame(connection).send(frame);
        return new String(new DeviceFrame(connection).receive(3000)).startsWith(":K");
    }
}
