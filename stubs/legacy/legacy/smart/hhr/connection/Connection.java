/*
 * Stand-in for the maker's legacy.smart.hhr.connection.Connection: one open line to a device
 * (serial through HHRSerial, TCP through HHRSocket), with the museo text exchange and raw bytes.
 * Wire formats: HHRProtocol.
 */
package legacy.smart.hhr.connection;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.device.DeviceId;

import org.apache.log4j.Category;

public abstract class Connection {
    protected static Category log = Category.getInstance(Connection.class.getName());
    private static final Map<String, Connection> open = new HashMap<>();
    /** ms to wait for a reply; identification probes use IDENT_TIMEOUT. */
    public static long RESPONSE_TIMEOUT = 2000, IDENT_TIMEOUT = 400;
    private static final long QUIET = 30;

    protected String connectionLine;
    protected OutputStream out;
    protected volatile boolean detectedDisconnect;
    private boolean museo;
    private boolean logSuspended;
    /** Holders of a TCP line: each get counts one, each close lets one go; the last close closes the line. */
    private int holders = 1;
    private byte[] rx = new byte[4096];
    private int rxLen;

    protected Connection(String connectionLine) {
        this.connectionLine = connectionLine;
    }

    /** Opens the line, or returns the connection already open on it. */
    public static Connection get(String connectionLine) throws Exception {
        synchronized (open) {
            Connection c = open.get(connectionLine);
            if (c != null && !c.detectedDisconnect) {
                c.holders++;
                return c;
            }
            if (c != null) {
                c.closeLine();
            }
            if (connectionLine.startsWith("RS232")) {
                for (Connection o : new ArrayList<>(open.values())) {
                    if (o instanceof HHRSerial && o.connectionLine.split(":")[1].equals(connectionLine.split(":")[1])) {
                        o.close(); // a serial port has one setting at a time: the line open on it under another is let go
                    }
                }
                c = new HHRSerial(connectionLine);
            } else if (connectionLine.startsWith("ETHERNET") || connectionLine.startsWith("NP40")) {
                c = new HHRSocket(connectionLine, (int) RESPONSE_TIMEOUT);
            } else {
                throw new IOException("Unknown connection line: " + connectionLine);
            }
            open.put(connectionLine, c);
            return c;
        }
    }

    /** The museo identification of the device on this line, or null when nothing answers. */
    public static String readIdentification(Connection c) {
        try {
            c.clearRx(-1);
            String r = c.sendReceive(HHRProtocol.IDENTIFY, IDENT_TIMEOUT);
            if (r != null && r.startsWith(HHRProtocol.OK) && r.contains("=")) {
                return r.substring(2);
            }
            return FRSIdentification.read(c);
        } catch (Exception e) {
            log.debug("readIdentification: " + e);
            return null;
        }
    }

    /** Probes an Ethernet line and lists the device that answers there (empty when none). */
    public static List searchDevice(String connectionLine) {
        return search(connectionLine, false);
    }

    /** Like searchDevice, but only an FRS device counts. */
    public static List searchDeviceFRS(String connectionLine) {
        return search(connectionLine, true);
    }

    private static List<DeviceId> search(String line, boolean frsOnly) {
        List<DeviceId> list = new ArrayList<>();
        Connection c = null;
        try {
            c = get(line);
            String ids = frsOnly ? FRSIdentification.read(c) : readIdentification(c);
            if (ids != null && !ids.isEmpty()) {
                DeviceId id = new DeviceId(ids);
                id.setConnectionLine(line);
                list.add(id);
            }
        } catch (Exception e) {
            log.debug("search " + line + ": " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    public String getConnectionLine() {
        return connectionLine;
    }

    public void setConnectionLine(String connectionLine) throws Exception {
        synchronized (open) {
            open.remove(this.connectionLine);
            this.connectionLine = connectionLine;
            open.put(connectionLine, this);
        }
    }

    public void setMuseo(boolean museo) {
        this.museo = museo;
    }

    public boolean isMuseo() {
        return museo;
    }

    public void suspendLog(boolean suspend) {
        logSuspended = suspend;
    }

    public boolean isEthernet() {
        return this instanceof HHRSocket;
    }

    /** True once the peer has gone (end of stream or a failed read or write). */
    public boolean getDetectedDisconnect() {
        return detectedDisconnect;
    }

    public void close() {
        synchronized (open) {
            if (--holders > 0 && isEthernet()) {
                return; // another holder still uses the TCP line; a serial port is let go at once, for the next line or program on it
            }
            detectedDisconnect = true; // a closed line counts as gone: its users (DeviceMuseo.getConnection) open it anew
            if (open.get(connectionLine) == this) {
                open.remove(connectionLine);
            }
        }
        closeLine();
    }

    protected abstract void closeLine();

    /** Called by the line's reader with bytes that arrived. */
    protected void received(byte[] b, int n) {
        synchronized (this) {
            if (rxLen + n > rx.length) {
                rx = Arrays.copyOf(rx, Math.max(rx.length * 2, rxLen + n));
            }
            System.arraycopy(b, 0, rx, rxLen, n);
            rxLen += n;
            notifyAll();
        }
    }

    /** Bytes pending now, waiting at most 10 ms for some; never null. */
    public synchronized byte[] receiveFast() throws Exception {
        if (rxLen == 0) {
            wait(10);
        }
        return take(rxLen);
    }

    /** Puts bytes back at the front of the pending input. */
    protected synchronized void unread(byte[] b) {
        byte[] rest = take(rxLen);
        received(b, b.length);
        received(rest, rest.length);
    }

    protected synchronized int pending() {
        return rxLen;
    }

    private synchronized byte[] take(int n) {
        byte[] b = Arrays.copyOf(rx, n);
        System.arraycopy(rx, n, rx, 0, rxLen - n);
        rxLen -= n;
        return b;
    }

    /** Waits up to timeout for the first bytes, then until the line is quiet; never null. */
    public byte[] receive(long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        synchronized (this) {
            while (rxLen == 0 && System.currentTimeMillis() < end && !detectedDisconnect) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            int seen = -1;
            while (rxLen != seen) {
                seen = rxLen;
                wait(QUIET);
            }
            return take(rxLen);
        }
    }

    public byte[] receive() throws Exception {
        return receive(RESPONSE_TIMEOUT);
    }

    /** Discards pending input; with ms > 0 also whatever arrives in the next ms. */
    public void clearRx(long ms) throws Exception {
        discardPending();
        if (ms > 0) {
            Thread.sleep(ms);
            discardPending();
        }
    }

    private synchronized void discardPending() {
        rxLen = 0;
    }

    public void sendBytes(byte[] data) throws Exception {
        if (!logSuspended) {
            log.debug(connectionLine + " > " + toHex(data));
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            detectedDisconnect = true;
            throw e;
        }
    }

    /** Sends a museo command (CR added) without reading a reply. */
    public void send(String cmd) throws Exception {
        sendBytes((cmd + HHRProtocol.CR).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Sends a museo command and returns its reply line (without CR), or null when none comes.
     *  A null cmd sends nothing and returns one pending line, if any. */
    public String sendReceive(String cmd) throws Exception {
        return sendReceive(cmd, cmd == null ? 200 : RESPONSE_TIMEOUT);
    }

    public String sendReceive(String cmd, long timeout) throws Exception {
        if (cmd != null) {
            clearRx(-1);
            send(cmd);
        }
        long end = System.currentTimeMillis() + timeout;
        synchronized (this) {
            while (true) {
                for (int i = 0; i < rxLen; i++) {
                    if (rx[i] == HHRProtocol.CR) {
                        byte[] line = take(i + 1);
                        String s = new String(line, 0, i, StandardCharsets.ISO_8859_1).trim();
                        if (!s.isEmpty()) {
                            return s;
                        }
                        i = -1;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || detectedDisconnect) {
                    return null;
                }
                wait(left);
            }
        }
    }

    /** Sends raw bytes and returns the raw reply (empty when none came in time). */
    public byte[] sendReceive(byte[] data) throws Exception {
        return sendReceive(data, RESPONSE_TIMEOUT);
    }

    public byte[] sendReceive(byte[] data, long timeout) throws Exception {
        clearRx(-1);
        sendBytes(data);
        return receive(timeout);
    }

    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; b != null && i < b.length; i++) {
            sb.append(String.format("%02X", b[i]));
        }
        return sb.toString();
    }
}
