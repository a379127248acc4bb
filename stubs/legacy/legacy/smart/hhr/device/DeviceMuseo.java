/*
 * Stand-in for the maker's legacy.smart.hhr.device.DeviceMuseo: a device that speaks the museo
 * text protocol (HHRProtocol) on its connection, with raw byte exchange for subclasses
 * (com.belnozo.model.device.DeviceFRS overrides the byte[] sendReceive forms, enterConfig,
 * exitConfig and the three product-page methods).
 */
package legacy.smart.hhr.device;

import com.teamdev.jxbrowser.frame.Frame;

import java.nio.charset.StandardCharsets;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.HHRProtocol;
import legacy.smart.swing.component.monitor.JmProgressMonitor;

public class DeviceMuseo {
    /** Traffic log (HTML) kept by subclasses. */
    protected String mSynString = "";
    /** Default reply timeout in ms = responseTryNumber * responseTryTimeout. */
    protected int responseTryNumber = 10;
    protected int responseTryTimeout = 200;
    /** The product configuration (filled by DeviceManager from the ConfigRepository). */
    public Configuration conf;
    public Configuration currentconf;
    protected DeviceId id;
    private Connection connection;
    private boolean serviceMode;

    public DeviceMuseo() {
    }

    /** Binds the device to an id and, through it, to its connection line. */
    public void setId(DeviceId id) {
        this.id = id;
        this.connection = null;
    }

    public DeviceId getId() {
        return id;
    }

    /** The connection of this device, opened on first use. */
    public Connection getConnection() {
        if (connection == null || connection.getDetectedDisconnect()) {
            try {
                connection = Connection.get(id.getConnectionLine());
                connection.setMuseo(!(id.isFRS()));
                // a late answer to the search's probe of this serial line is not the answer to this device's first command
                if (id.getConnectionLine().startsWith("RS232")) {
                    connection.clearRx(100);
                }
            } catch (Exception e) {
                if (connection == null) {
                    throw new IllegalStateException("Cannot open " + id.getConnectionLine() + ": " + e.getMessage(), e);
                }
                // the device has gone: its lost line is what the callers see (getDetectedDisconnect)
            }
        }
        return connection;
    }

    public String getNameAndConn() {
        return id == null ? "" : id.getNameAndConnection();
    }

    // ---- raw bytes (never dispatched to the overridable forms)

    private byte[] raw(byte[] cmd, long msecTimeout) throws Exception {
        return getConnection().sendReceive(cmd, msecTimeout);
    }

    public byte[] sendReceive(byte[] cmd) throws Exception {
        return raw(cmd, (long) responseTryNumber * responseTryTimeout);
    }

    public byte[] sendReceive(byte[] cmd, long msecTimeout) throws Exception {
        return raw(cmd, msecTimeout);
    }

    public byte[] sendReceive(byte[] cmd, boolean logging) throws Exception {
        return raw(cmd, (long) responseTryNumber * responseTryTimeout);
    }

    /** Writes cmd as it is and returns what arrived within the timeout (maybe part of a reply). */
    public byte[] sendReceive(byte[] cmd, long msecTimeout, boolean logging) throws Exception {
        return raw(cmd, msecTimeout);
    }

    // ---- museo text commands

    /** The reply line as it comes, "$>" included; null when none. */
    public String sendReceive(String cmd) throws Exception {
        return getConnection().sendReceive(cmd);
    }

    /** The payload of a "$>" reply; throws on any other reply. */
    public String sendComamnd(String cmd) throws Exception {
        String r = sendReceive(cmd);
        if (r == null || !r.startsWith(HHRProtocol.OK)) {
            throw new Exception("Command " + cmd + " failed: " + r);
        }
        return r.substring(HHRProtocol.OK.length());
    }

    /** Sends a museo command without waiting for a reply ("$" added when missing). */
    public void send(String cmd) throws Exception {
        getConnection().send(cmd.startsWith("$") ? cmd : "$" + cmd);
    }

    public synchronized void enterConfig() throws Exception {
        sendComamnd("$S");
        serviceMode = true;
    }

    /** Leaves service mode; the device restarts. */
    public synchronized void exitConfig() throws Exception {
        serviceMode = false;
        sendComamnd("$R");
    }

    /** Leaves service mode without a restart. */
    public synchronized void exitConfigLight() {
        serviceMode = false;
        try {
            sendComamnd("$r");
        } catch (Exception e) {
            // the device stays as it is
        }
    }

    public boolean isServiceMode() {
        return serviceMode;
    }

    // ---- product page

    /** Each "$a" item goes to the page as setCurrentProductParameter(code, value), then the ULE script. */
    public void readAllConfigFromDevice(Frame frame, JmProgressMonitor monitor) throws Exception {
        enterConfig();
        try {
            for (String item : sendComamnd("$a").split(",")) {
                if (item.length() >= 4) {
                    monitor.setCurrent(item.substring(0, 4) + " tag is being read ...");
                    frame.executeJavaScript(js("setCurrentProductParameter('" + item.substring(0, 4) + "','" + item.substring(4) + "')"));
                }
            }
            readULEFromDevice(frame, monitor);
        } finally {
            exitConfigLight();
        }
    }

    /** "$U" gives the ULE item as hex (offset, length, script); the script goes to the page. */
    public void readULEFromDevice(Frame frame, JmProgressMonitor monitor) throws Exception {
        byte[] item = legacy.smart.util.SmartUtil.hexStringToByteArray(sendComamnd("$U"));
        String ule = item.length > 8 ? new String(item, 8, item.length - 8, StandardCharsets.ISO_8859_1) : "";
        frame.executeJavaScript(js("setUleScript(\"" + com.belnozo.utilities.TextUtils.escapeULEControlChars(ule) + "\",true)"));
    }

    /** "$U<hex>" entries write the ULE script, others are "<code><value>" items; then "$As". */
    public void writeChangedConfigToDevice(Frame frame, JmProgressMonitor monitor, String[] arrCmds) throws Exception {
        enterConfig();
        try {
            for (String cmd : arrCmds) {
                monitor.setCurrent(cmd + " command is being sent ...");
                String r = sendReceive(cmd.startsWith("$U") ? cmd : "$C" + cmd);
                if (r != null && r.startsWith(HHRProtocol.OK) && !cmd.startsWith("$U")) {
                    frame.executeJavaScript(js("setCurrentProductParameter('" + cmd.substring(0, 4) + "','" + cmd.substring(4) + "')"));
                }
            }
            sendComamnd("$As");
        } finally {
            exitConfigLight();
        }
    }

    private static String js(String call) {
        return "window.productComponent.zone.run(() => { window.productComponent." + call + "; });";
    }
}
