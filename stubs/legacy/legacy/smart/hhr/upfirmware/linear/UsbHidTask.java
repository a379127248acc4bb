// Stand-in for the maker's legacy.smart.hhr.upfirmware.linear.UsbHidTask: watches for a scanner in its USB HID
// boot loader. No HID device can be attached here: the task asks the simulated scanner, at the host that the
// setting usbHidHost names, with the boot loader's echo frame.
package legacy.smart.hhr.upfirmware.linear;

import java.nio.charset.StandardCharsets;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.util.ARes;

public class UsbHidTask extends Thread {

    private static UsbHidTask active;

    private final UsbHidFindEvent event;
    private volatile boolean running = true;
    private boolean suspended = false;
    private Connection connection;
    private String pid;

    private UsbHidTask(UsbHidFindEvent event) {
        super("UsbHidTask");
        this.event = event;
        setDaemon(true);
    }

    /** Starts watching (ending the task started before, if any, once its look under way is over). */
    public static synchronized UsbHidTask activeUsbHidTask(UsbHidFindEvent event) {
        if (active != null) {
            synchronized (active) {
                active.running = false;
            }
        }
        active = new UsbHidTask(event);
        active.start();
        return active;
    }

    /** Returns once no look is under way, so the caller may use the link; resuming looks for a new find. */
    public synchronized void setSuspendFind(boolean suspend) {
        if (!suspend) {
            pid = null;
        }
        suspended = suspend;
    }

    /** The link to the scanner, opened here when no look has opened it yet. */
    synchronized Connection getConnection() throws Exception {
        if (connection == null) {
            connection = Connection.get(HHRSocket.getConnectionLineByIp(ARes.getString("usbHidHost", "")));
        }
        return connection;
    }

    synchronized String getPid() {
        return pid;
    }

    @Override
    public void run() {
        while (running) {
            look();
            try {
                Thread.sleep(500);
            } catch (InterruptedException x) {
                return;
            }
        }
        close();
    }

    private synchronized void look() {
        String host = ARes.getString("usbHidHost", "");
        if (suspended || !running || host.isEmpty()) {
            return;
        }
        byte[] found = null;
        try {
            new HostFrame(getConnection()).send(HostFrame.ECHO_B);
            found = DeviceFrame.getPID(new DeviceFrame(connection).receive());
        } catch (Exception x) {
            close();
        }
        if (found != null && pid == null) {
            pid = new String(found, StandardCharsets.US_ASCII);
            event.hidFound(pid);
        } else if (found == null && pid != null) {
            pid = null;
            event.hidLose();
        }
    }

    private synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception x) {
                // already gone
            }
            connection = null;
        }
    }

    /** Stops the task, waiting up to timeoutMs, looking every pollMs. */
    public void end(int timeoutMs, int pollMs) throws InterruptedException {
        running = false;
        long start = System.currentTimeMillis();
        while (isAlive() && System.currentTimeMillis() - start < timeoutMs) {
            Thread.sleep(pollMs);
        }
    }
}
