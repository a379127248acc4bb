/*
 * Stand-in for the maker's legacy.smart.hhr.device.DeviceManagerList: the open devices and the
 * selected one.
 */
package legacy.smart.hhr.device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import legacy.smart.hhr.connection.Connection;

public class DeviceManagerList {
    private static final DeviceManagerList instance = new DeviceManagerList();
    private final List<DeviceManager> list = new CopyOnWriteArrayList<>();
    private volatile DeviceManager selected;

    public static DeviceManagerList get() {
        return instance;
    }

    void add(DeviceManager dm) {
        list.add(dm);
    }

    public List getDeviceManagerList() {
        return list;
    }

    /** The open manager of that device (same connection line), or null. */
    public DeviceManager getDeviceManager(DeviceId id) {
        for (DeviceManager dm : list) {
            if (dm.getDeviceId() == id || dm.getDeviceId().getConnectionLine().equals(id.getConnectionLine())) {
                return dm;
            }
        }
        return null;
    }

    public DeviceManager getDeviceManagerSelected() {
        return selected;
    }

    public void setDeviceManagerSelected(DeviceManager dm) {
        selected = dm;
    }

    /** Forgets the manager and closes its connection. */
    public void removeDeviceManger(DeviceManager dm) {
        list.remove(dm);
        if (selected == dm) {
            selected = null;
        }
        try {
            closeConnection(dm.getConnection());
        } catch (RuntimeException e) {
            // the line is gone already
        }
    }

    /** Closes the connection for all its holders; the managers on it stay listed and reopen it on next use. */
    public void closeConnection(Connection connection) {
        while (connection != null && !connection.getDetectedDisconnect()) {
            connection.close();
        }
    }
}
