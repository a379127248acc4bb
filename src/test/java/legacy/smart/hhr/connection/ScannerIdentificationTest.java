/*
 * Checks that Connection identifies each personality of the simulated scanner, both directly over
 * TCP and over a pseudo-terminal that socat bridges to the simulator's TCP port. identify opens a
 * line, switches it to museo mode, reads the identification string and parses it into a DeviceId
 * tagged with that line. Each simulator is started on port 0 and its actual port is read back with
 * getPort. The pty test is skipped when /usr/bin/socat is not executable.
 */
package legacy.smart.hhr.connection;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import legacy.smart.hhr.device.DeviceId;
import simdevice.SimScanner;

/** Each personality of the simulated scanner identified over TCP and over a pty (socat). */
class ScannerIdentificationTest {

    /**
     * The connection is closed before the null check, so the line is released even when no
     * identification came back. The assertion then fails with the line in its message.
     */
    static DeviceId identify(String line) throws Exception {
        Connection c = Connection.get(line);
        c.setMuseo(true);
        String ids = Connection.readIdentification(c);
        c.close();
        assertNotNull(ids, "no identification on " + line);
        DeviceId id = new DeviceId(ids);
        id.setConnectionLine(line);
        return id;
    }

    @Test
    void bothPersonalitiesOverTcp() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reports the one bound, so several
        // simulators can run at once.
        SimScanner hhs = new SimScanner(new String[] {"hhs", "--port", "0"});
        SimScanner frs = new SimScanner(new String[] {"frs", "--port", "0"});
        try {
            DeviceId h = identify("ETHERNET:127.0.0.1:" + hhs.getPort());
            assertEquals("SIMHS100", h.getModel());
            assertEquals("101000003", h.getSwRelease());
            assertEquals("H10000001", h.getSerialNo());
            assertFalse(h.isFRS());
            // The port name is the host:port part of the ETHERNET line, without the prefix.
            assertEquals("127.0.0.1:" + hhs.getPort(), h.getPortName());
            DeviceId f = identify("ETHERNET:127.0.0.1:" + frs.getPort());
            assertTrue(f.isFRS());
            assertEquals("SIMFR200", f.getModel(), "model text mapped to the repository name");
            assertEquals("201000007", f.getSwRelease());
            assertEquals("0x5A01", f.getPid());
            assertEquals("F20000001", f.getSerialNo());
            assertTrue(Connection.searchDeviceFRS("ETHERNET:127.0.0.1:" + hhs.getPort()).isEmpty(), "an HHS device is no FRS device");
            SimScanner oem = new SimScanner(new String[] {"oem", "--port", "0"});
            assertTrue(identify("ETHERNET:127.0.0.1:" + oem.getPort()).isOemScanEngine());
            oem.close();
        } finally {
            hhs.close();
            frs.close();
        }
    }

    @Test
    void aSilentPeerIsNoDeviceAndFast() throws Exception {
        // Backlog 1 on the loopback address: connections can be made, but nothing ever reads or
        // answers. The search must report no device, and within 2000 ms.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            long t = System.currentTimeMillis();
            assertTrue(Connection.searchDevice("ETHERNET:127.0.0.1:" + silent.getLocalPort()).isEmpty());
            assertTrue(System.currentTimeMillis() - t < 2000, "no answer must be fast");
        }
    }

    @Test
    void bothPersonalitiesOverPty() throws Exception {
        assumeTrue(new File("/usr/bin/socat").canExecute(), "socat absent");
        Path dir = Files.createTempDirectory("pty");
        for (String p : new String[] {"hhs", "frs"}) {
            SimScanner s = new SimScanner(new String[] {p, "--port", "0"});
            Path link = dir.resolve("ttyUSB" + p);
            // socat creates a pty at link in raw mode with echo off and copies bytes between it
            // and the simulator's TCP port, so the serial code path talks to the same simulator.
            Process socat = new ProcessBuilder("socat", "pty,link=" + link + ",raw,echo=0", "tcp:127.0.0.1:" + s.getPort()).start();
            try {
                // Waits up to 50 × 100 ms = 5 s for socat to create the link.
                for (int i = 0; i < 50 && !Files.exists(link); i++) {
                    Thread.sleep(100);
                }
                // Serial line: device path, 115200 baud, no parity, 8 data bits, 1 stop bit.
                DeviceId id = identify("RS232:" + link + ":115200:N:8:1");
                assertEquals(p.equals("frs"), id.isFRS());
                assertEquals(link.toString(), id.getPortName());
                assertEquals(p.equals("frs") ? "SIMFR200" : "SIMHS100", id.getModel());
            } finally {
                // socat and the simulator are stopped for each personality before the next one
                // starts.
                socat.destroy();
                s.close();
            }
        }
    }
}
