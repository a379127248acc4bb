/*
 * Stand-in for the maker's legacy.smart.hhr.device.DeviceId: who a device is (from its
 * identification text, HHRProtocol) and where it is (its connection line). getDevice() gives the
 * device object: a com.belnozo.model.device.DeviceFRS for FRS devices, else a DeviceMuseo.
 */
package legacy.smart.hhr.device;

import java.util.Map;

import com.belnozo.model.device.DeviceFRS;

import legacy.smart.hhr.connection.HHRProtocol;

public class DeviceId {
    private String name = "", model = "", swRelease = "", serialNo = "", uniqueId = "", pid = "", image = "";
    private String type = HHRProtocol.TYPE_HHS;
    private String connectionLine = "";
    private DeviceMuseo device;

    /** From an identification text "NAME=..;MODEL=..;..." (HHRProtocol). */
    public DeviceId(String identification) {
        Map<String, String> f = HHRProtocol.parseIdentification(identification);
        model = f.getOrDefault(HHRProtocol.MODEL, "");
        name = f.getOrDefault(HHRProtocol.NAME, model);
        swRelease = f.getOrDefault(HHRProtocol.REL, "");
        serialNo = f.getOrDefault(HHRProtocol.SN, "");
        uniqueId = f.getOrDefault(HHRProtocol.UID, "");
        pid = f.getOrDefault(HHRProtocol.PID, "");
        image = f.getOrDefault(HHRProtocol.IMG, "");
        type = f.getOrDefault(HHRProtocol.TYPE, HHRProtocol.TYPE_HHS);
    }

    /** A device known by model and release only (e.g. an NP40 module); device may be null. */
    public DeviceId(String model, String swRelease, DeviceMuseo device) {
        this.model = model == null ? "" : model;
        this.name = this.model;
        this.swRelease = swRelease == null ? "" : swRelease;
        this.device = device;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    /** The last two characters are the merge number. */
    public String getSwRelease() {
        return swRelease;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getUniqueDeviceId() {
        return uniqueId;
    }

    public String getPid() {
        return pid;
    }

    /** Never null; "" when the device names no image. */
    public String getImage() {
        return image;
    }

    public boolean isFRS() {
        return HHRProtocol.TYPE_FRS.equals(type);
    }

    public boolean isOemScanEngine() {
        return HHRProtocol.TYPE_OEM.equals(type);
    }

    public String getConnectionLine() {
        return connectionLine;
    }

    public void setConnectionLine(String connectionLine) {
        this.connectionLine = connectionLine;
    }

    /** The serial port, "<ip>:<port>" on Ethernet, or what follows the line type otherwise. */
    public String getPortName() {
        String[] p = connectionLine.split(":");
        if (connectionLine.startsWith("ETHERNET") && p.length > 2) {
            return p[1] + ":" + p[2];
        }
        return p.length > 1 ? p[1] : connectionLine;
    }

    public String getNameAndConnection() {
        return name + " (" + getPortName() + ")";
    }

    /** The device object for this id, made (and bound to its connection) on first use. */
    public synchronized DeviceMuseo getDevice() {
        if (device == null) {
            device = isFRS() ? new DeviceFRS() : new DeviceMuseo();
            device.setId(this);
        }
        return device;
    }

    @Override
    public String toString() {
        return getNameAndConnection();
    }
}
