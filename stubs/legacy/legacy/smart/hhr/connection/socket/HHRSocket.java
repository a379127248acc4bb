/*
 * Stand-in for the maker's legacy.smart.hhr.connection.socket.HHRSocket: a Connection over TCP,
 * and the network searches (TCP, UDP NP40 discovery, mDNS). Which hosts and ports are probed is
 * a setting: ConfigProps IpWhitelist ("host[:port];...", port HHRProtocol.DEFAULT_PORT when
 * absent) less IpBlacklist. No address is built in. Each search finds a device only its own way:
 * the TCP search connects to the device ports that entries name ("host:port"); the UDP discovery
 * (at the entry's port) and mDNS (on the host's address) ask every entry's host, and only devices
 * of a kind that answers them do. A host named without a port is left to these two.
 * Wire formats: HHRProtocol.
 */
package legacy.smart.hhr.connection.socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import com.belnozo.model.resource.ConfigProps;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.HHRProtocol;
import legacy.smart.hhr.device.DeviceId;

public class HHRSocket extends Connection {
    /** IP -> MAC learned by the searches of this round. */
    public static final Map<String, String> mapIPpAndMacAddress = new ConcurrentHashMap<>();
    private static final Map<String, HHRSocket> recovery = new ConcurrentHashMap<>();
    public static int SEARCH_TIMEOUT = 700;

    private final Socket socket;
    private Socket imageSocket;

    public HHRSocket(String connectionLine, int timeoutMs) throws IOException {
        super(connectionLine);
        String[] p = connectionLine.split(":");
        String host = p[1];
        int port;
        if (connectionLine.startsWith("NP40")) {
            // NP40:<model>;<mac>;<ip>;<port>
            NP40ProtocolParameter np = new NP40ProtocolParameter(p[1]);
            host = np.ip;
            port = np.port;
        } else {
            port = p.length > 2 && !p[2].isEmpty() ? Integer.parseInt(p[2]) : portFor(host);
        }
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        socket.setTcpNoDelay(true);
        out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                int n;
                while ((n = in.read(b)) >= 0) {
                    received(b, n);
                }
            } catch (IOException e) {
                // closed
            }
            detectedDisconnect = true;
            synchronized (this) {
                notifyAll();
            }
        }, "rx " + connectionLine);
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void closeLine() {
        try {
            socket.close();
            closeImageSocket();
        } catch (Exception e) {
            log.debug(e);
        }
    }

    /** A socket to the line for quick repeated probes: kept open and reused while it lives. */
    public static Connection getHHRSocket(String connectionLine, int timeoutMs) throws IOException {
        HHRSocket s = recovery.get(connectionLine);
        if (s == null || s.getDetectedDisconnect()) {
            s = new HHRSocket(connectionLine, timeoutMs);
            recovery.put(connectionLine, s);
        }
        return s;
    }

    /** Opens the image-data socket on "ETHERNET:<ip>:<imagePort>". */
    public void openImageSocket(String connectionLine) throws Exception {
        String[] p = connectionLine.split(":");
        closeImageSocket();
        imageSocket = new Socket();
        imageSocket.connect(new InetSocketAddress(p[1], Integer.parseInt(p[2])), (int) RESPONSE_TIMEOUT);
    }

    /** The image-data stream, or null while no image socket is open. */
    public InputStream getImageInputStream() throws IOException {
        Socket s = imageSocket;
        return s == null ? null : s.getInputStream();
    }

    public void closeImageSocket() throws Exception {
        if (imageSocket != null) {
            imageSocket.close();
            imageSocket = null;
        }
    }

    // ---- settings: the hosts to probe

    /** Whitelisted "ip[:port]" entries, resolved, minus the blacklisted ones. */
    static List<String> hosts() {
        Set<String> black = ConfigProps.get().getIpBlacklist();
        Set<String> r = new LinkedHashSet<>();
        for (String h : ConfigProps.get().getIpWhitelist()) {
            String ip = getIp(h.trim());
            if (!black.contains(h) && !black.contains(ip) && !black.contains(ip.split(":")[0])) {
                r.add(ip);
            }
        }
        return new ArrayList<>(r);
    }

    private static int port(String ipPort) {
        String[] p = ipPort.split(":");
        return p.length > 1 ? Integer.parseInt(p[1]) : portFor(p[0]);
    }

    /** The device port of a host: from its whitelist entry, else the default. */
    static int portFor(String host) {
        String ip = getIp(host);
        for (String h : ConfigProps.get().getIpWhitelist()) {
            String[] p = getIp(h.trim()).split(":");
            if (p.length > 1 && p[0].equals(ip)) {
                return Integer.parseInt(p[1]);
            }
        }
        return HHRProtocol.DEFAULT_PORT;
    }

    // ---- searches

    /** Adds the "host:port" entries whose device port accepts a TCP connection. */
    public static void searchSyncByTCPSocket(List<String> ipList) {
        for (String h : hosts()) {
            if (!h.contains(":")) {
                continue;
            }
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(h.split(":")[0], port(h)), SEARCH_TIMEOUT);
                ipList.add(h);
            } catch (IOException e) {
                // nothing there
            }
        }
    }

    /** Adds "subservice:address" entries from the NP40 UDP discovery replies. */
    public static void searchSyncByUDPSocket(List<String> infoList) {
        List<String> hosts = hosts();
        if (hosts.isEmpty()) {
            return;
        }
        try (DatagramSocket ds = new DatagramSocket()) {
            byte[] q = HHRProtocol.DISCOVER.getBytes(StandardCharsets.US_ASCII);
            for (String h : hosts) {
                ds.send(new DatagramPacket(q, q.length, InetAddress.getByName(h.split(":")[0]), port(h)));
            }
            Set<String> black = ConfigProps.get().getIpBlacklist();
            long end = System.currentTimeMillis() + SEARCH_TIMEOUT;
            byte[] b = new byte[1024];
            while (System.currentTimeMillis() < end) {
                ds.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket p = new DatagramPacket(b, b.length);
                try {
                    ds.receive(p);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String ip = p.getAddress().getHostAddress();
                if (black.contains(ip)) {
                    continue;
                }
                String reply = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim();
                NP40ProtocolParameter np = new NP40ProtocolParameter(reply);
                if (NP40ProtocolParameter.constSubservice1.equals(np.subservice)) {
                    mapIPpAndMacAddress.put(ip, np.MACaddr);
                    infoList.add(np.subservice + ":" + ip);
                } else if (NP40ProtocolParameter.constSubservice2.equals(np.subservice)) {
                    infoList.add(reply);
                }
            }
        } catch (IOException e) {
            log.debug("UDP search: " + e);
        }
    }

    /** mDNS on the whitelisted hosts' addresses: "ssh" hosts as IPs, scanner services as DeviceIds, each once. */
    public static void searchDeviceByMDNS(List<String> sshIps, List<DeviceId> devices) {
        Set<String> addrs = new LinkedHashSet<>();
        for (String h : hosts()) {
            addrs.add(h.split(":")[0]);
        }
        for (String a : addrs) {
            try (JmDNS mdns = JmDNS.create(InetAddress.getByName(a))) {
                for (ServiceInfo si : mdns.list(HHRProtocol.MDNS_SSH, SEARCH_TIMEOUT * 2)) {
                    for (String ip : si.getHostAddresses()) {
                        if (!sshIps.contains(ip)) {
                            sshIps.add(ip);
                        }
                    }
                }
                for (ServiceInfo si : mdns.list(HHRProtocol.MDNS_SCANNER, SEARCH_TIMEOUT * 2)) {
                    Map<String, String> f = new java.util.LinkedHashMap<>();
                    for (String k : java.util.Collections.list(si.getPropertyNames())) {
                        f.put(k, si.getPropertyString(k));
                    }
                    for (String ip : si.getHostAddresses()) {
                        String line = "ETHERNET:" + ip + ":" + si.getPort();
                        if (devices.stream().anyMatch(d -> line.equals(d.getConnectionLine()))) {
                            continue;
                        }
                        DeviceId id = new DeviceId(HHRProtocol.formatIdentification(f));
                        id.setConnectionLine(line);
                        devices.add(id);
                        if (f.containsKey("MAC")) {
                            mapIPpAndMacAddress.put(ip, f.get("MAC"));
                        }
                    }
                }
            } catch (IOException e) {
                log.debug("mDNS search on " + a + ": " + e);
            }
        }
    }

    // ---- addresses

    /** "host[:port]" with the host resolved to a dotted IP; "" stays "". */
    public static String getIp(String hostOrAddress) {
        if (hostOrAddress == null || hostOrAddress.trim().isEmpty()) {
            return "";
        }
        String[] p = hostOrAddress.trim().split(":");
        try {
            p[0] = InetAddress.getByName(p[0]).getHostAddress();
        } catch (IOException e) {
            log.debug("getIp: " + e);
        }
        return String.join(":", p);
    }

    public static String getConnectionLineByIp(String ip) {
        String[] p = ip.split(":");
        return "ETHERNET:" + p[0] + ":" + (p.length > 1 ? p[1] : String.valueOf(portFor(p[0])));
    }

    /** The "ip[:port]" of an Ethernet line (port only when it is not the host's own), else null. */
    public static String getIpByConnectionLine(String line) {
        if (line == null || !line.startsWith("ETHERNET")) {
            return null;
        }
        String[] p = line.split(":");
        if (p.length < 2 || p[1].isEmpty()) {
            return null;
        }
        return p.length > 2 && Integer.parseInt(p[2]) != portFor(p[1]) ? p[1] + ":" + p[2] : p[1];
    }
}
