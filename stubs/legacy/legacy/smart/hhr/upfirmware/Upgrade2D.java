// Stand-in for the maker's legacy.smart.hhr.upfirmware.Upgrade2D: the 2D scanner's boot menu before and after an
// XModem-1K image transfer (frames in linear.HostFrame).
package legacy.smart.hhr.upfirmware;

import java.nio.charset.StandardCharsets;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.HHRProtocol;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.swing.component.monitor.JmProgressMonitor;

public class Upgrade2D {

    private final Connection connection;

    public Upgrade2D(Connection connection, JmProgressMonitor monitor) {
        this.connection = connection;
    }

    /** A USB virtual COM port (Linux names them ttyACM). */
    public boolean isUsbCom() {
        return connection.getConnectionLine().contains("ttyACM");
    }

    /** The application's PID ("$yD" answers "$>" + PID), or null. */
    public String searchPid() throws Exception {
        String r = connection.sendReceive("$yD");
        return r != null && r.startsWith(HHRProtocol.OK) ? r.substring(HHRProtocol.OK.length()).trim() : null;
    }

    /** Restarts the application into its boot menu ("$B") and waits for the menu's echo answer. */
    public boolean resetDevice() throws Exception {
        connection.sendReceive("$B");
        for (int i = 0; i < 10; i++) {
            if (resetDeviceManually()) {
                return true;
            }
        }
        return false;
    }

    /** One look for the boot menu, after the user reset the scanner. */
    public boolean resetDeviceManually() throws Exception {
        new HostFrame(connection).send(HostFrame.ECHO_B);
        return DeviceFrame.getPID(new DeviceFrame(connection).receive()) != null;
    }

    /** Tells the boot menu to receive the image by XModem-1K. */
    public void startUpgrade() throws Exception {
        new HostFrame(connection).send(":U\r".getBytes(StandardCharsets.US_ASCII));
    }

    /** Leaves the boot menu for the application. */
    public void start2DAppl() {
        try {
            new HostFrame(connection).send(HostFrame.START_APP_B);
        } catch (Exception x) {
            // the scanner restarts by itself
        }
    }
}
