/*
 * The simulated scanner: stands in for a real barcode scanner (no device can be attached here).
 * A program of its own: a TCP device on loopback (socat gives it a serial face). It answers the
 * discovery of its kind only: the NP40 UDP discovery on the same port number as a device that
 * answers it (--udp) or as a device behind an NP40 module (--np40), mDNS as an FRS device that
 * announces its ssh (--mdns ssh) or as a device that announces the scanner service (--mdns scanner).
 *   java -cp target/classes:target/lib/* simdevice.SimScanner hhs|frs|oem [--port N] [--bind ADDR]
 *        [--serial S] [--model M] [--release R] [--config XML] [--udp] [--np40] [--mdns ssh|scanner]
 * Personalities: hhs (museo text protocol), oem (the same, as an OEM scan engine) and frs
 * (DeviceFRS framing); wire formats in
 * legacy.smart.hhr.connection.HHRProtocol. The firmware, image, audio and statistics handlers join in Faces.
 */
package simdevice;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import com.belnozo.model.device.FRSScannerTypes;

import legacy.smart.hhr.connection.HHRProtocol;

public class SimScanner {
    public final SimState state;
    private final ServerSocket server;
    private final DatagramSocket udp;
    private final boolean np40;
    private final List<SimSession> sessions = new CopyOnWriteArrayList<>();
    private volatile JmDNS mdns;

    /** Starts a scanner; port 0 takes a free one (see getPort()). */
    public SimScanner(String[] args) throws IOException {
        Map<String, String> a = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                a.put(args[i].substring(2), i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "true");
            }
        }
        boolean frs = args.length > 0 && args[0].equalsIgnoreCase("frs");
        if (frs) {
            state = new SimState(HHRProtocol.TYPE_FRS, a.getOrDefault("model", "SIMFR200"), a.getOrDefault("release", "201000007"), a.getOrDefault("serial", "F20000001"));
            state.name = "SIM FR200";
            state.hwid = FRSScannerTypes.SIM_FRS_HWID;
            state.pid = FRSScannerTypes.scannerTypeToPid.get(state.hwid)[0];
        } else {
            // "oem": an OEM scan engine, the HHS personality that says TYPE=OEM
            state = new SimState(args.length > 0 && args[0].equalsIgnoreCase("oem") ? HHRProtocol.TYPE_OEM : HHRProtocol.TYPE_HHS, a.getOrDefault("model", "SIMHS100"), a.getOrDefault("release", "101000003"), a.getOrDefault("serial", "H10000001"));
            state.name = "SIM HS100";
            state.pid = "5A02";
        }
        state.scanner = this;
        String key = state.model + "_" + state.release;
        state.loadMaster(new File(a.getOrDefault("config", "appdata/datalogic-aladdin/assets/data/ConfigRepository/" + key + "/config_" + key + ".xml")));
        np40 = a.containsKey("np40");
        InetAddress bind = InetAddress.getByName(a.getOrDefault("bind", "127.0.0.1"));
        server = new ServerSocket();
        server.bind(new InetSocketAddress(bind, Integer.parseInt(a.getOrDefault("port", String.valueOf(HHRProtocol.DEFAULT_PORT)))));
        udp = new DatagramSocket(new InetSocketAddress(bind, server.getLocalPort()));
        Faces.init(state, args);
        daemon("sim-tcp", this::accept);
        if (np40 || a.containsKey("udp")) {
            daemon("sim-udp", this::discovery);
        }
        if (a.containsKey("mdns")) {
            daemon("sim-mdns", () -> announce(bind, a.get("mdns")));
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        SimScanner s = new SimScanner(args);
        System.out.println("simulated " + s.state.type + " scanner " + s.state.model + " " + s.state.release
                + " on " + s.server.getInetAddress().getHostAddress() + ":" + s.getPort() + " (TCP)");
        Thread.currentThread().join();
    }

    public void close() {
        try {
            server.close();
            udp.close();
            for (SimSession s : sessions) {
                s.socket.close();
            }
            if (mdns != null) {
                mdns.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                c.setTcpNoDelay(true);
                SimSession s = new SimSession(state, c);
                sessions.add(s);
                daemon("sim-client", () -> {
                    s.run();
                    sessions.remove(s);
                });
            } catch (IOException e) {
                // closed or a failed client
            }
        }
    }

    /** "<subservice>:<model>;<mac>;<ip>;<port>" to each DISCOVER datagram. */
    private void discovery() {
        byte[] b = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(b, b.length);
                udp.receive(p);
                if (HHRProtocol.DISCOVER.equals(new String(b, 0, p.getLength(), StandardCharsets.US_ASCII).trim())) {
                    String r = (np40 ? HHRProtocol.SUBSERVICE_MODULE : HHRProtocol.SUBSERVICE_DEVICE) + ":" + state.model + ";" + state.mac
                            + ";" + server.getInetAddress().getHostAddress() + ";" + getPort();
                    byte[] rb = r.getBytes(StandardCharsets.US_ASCII);
                    udp.send(new DatagramPacket(rb, rb.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void announce(InetAddress bind, String service) {
        try {
            mdns = JmDNS.create(bind);
            if (service.equals("ssh")) {
                mdns.registerService(ServiceInfo.create(HHRProtocol.MDNS_SSH, state.model + "-" + state.serial, getPort(), ""));
            } else {
                Map<String, String> txt = HHRProtocol.parseIdentification(state.identification());
                txt.put("MAC", state.mac);
                mdns.registerService(ServiceInfo.create(HHRProtocol.MDNS_SCANNER, state.model + "-" + state.serial, getPort(), 0, 0, txt));
            }
        } catch (IOException e) {
            System.err.println("sim: no mDNS: " + e.getMessage());
        }
    }

    /** An unsolicited museo line to every client. */
    void push(String line) {
        for (SimSession s : sessions) {
            try {
                SimSession.line(s.out, line);
            } catch (IOException e) {
                // that client is gone
            }
        }
    }
}
