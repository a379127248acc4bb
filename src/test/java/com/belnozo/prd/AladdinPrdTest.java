/*
 * Runs the production tool's AladdinPrd.run with command-line arguments and checks its return
 * codes and the SimScanner state that follows. The simulator runs in hhs mode on a loopback port,
 * and socat exposes it as a pseudo-terminal under /dev, which the tool opens as a serial port.
 * Each test gets its own simulator and link. A test is skipped when socat is missing or /dev is
 * not writable. After each test, cached connections on the link are closed, every socat process is
 * destroyed and the simulator shuts down.
 */
package com.belnozo.prd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belnozo.model.firmware.FwSamples;
import com.belnozo.model.resource.ConfigProps;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceManagerList;
import simdevice.FirmwareFace;
import simdevice.JingleFace;
import simdevice.SimScanner;

/** Each action of the production tool through its own start, against the simulated scanner on a pty (socat). */
class AladdinPrdTest {

    /**
     * Static, so link names stay unique across tests. Together with the process id, it also keeps
     * them unique across JVMs.
     */
    private static int links;
    @TempDir
    File dir;
    private SimScanner sim;
    /**
     * Every socat process started during the current test, destroyed in stop().
     */
    private final List<Process> ptys = new ArrayList<>();
    private String port;

    @BeforeEach
    void start() throws Exception {
        // These are assumptions, not assertions: without socat or write access to /dev, the test
        // is skipped rather than failed.
        assumeTrue(new File("/usr/bin/socat").canExecute(), "socat absent");
        assumeTrue(Files.isWritable(Path.of("/dev")), "/dev not writable");
        sim = new SimScanner(new String[] {"hhs", "--port", "0"});
        // The link path becomes the serial port name passed to the tool.
        port = pty("tcp:127.0.0.1:" + sim.getPort());
    }

    /** A pty link /dev/ttyPRD<n> whose other side is the given socat address. */
    private String pty(String other) throws Exception {
        String link = "/dev/ttyPRD" + ProcessHandle.current().pid() + "_" + links++;
        // raw and echo=0 keep the pty from changing or echoing bytes between the tool and the
        // other side.
        ptys.add(new ProcessBuilder("socat", "pty,link=" + link + ",raw,echo=0", other).start());
        // socat creates the link asynchronously. The loop waits up to 5 s for it and returns the
        // name even if it never appears.
        for (int i = 0; i < 50 && !Files.exists(Path.of(link)); i++) {
            Thread.sleep(100);
        }
        return link;
    }

    @AfterEach
    void stop() throws Exception {
        // sim is still null when an assumption skipped the test, and then there is nothing to
        // release.
        if (sim != null) {
            for (String speed : new String[] {"9600", "115200"}) {
                // The tool may have opened the port at either speed, so both connection lines are
                // closed before the pty is destroyed.
                DeviceManagerList.get().closeConnection(Connection.get("RS232:" + port + ":" + speed + ":N:8:1"));
            }
            ptys.forEach(Process::destroy);
            sim.close();
        }
    }

    private int run(String... args) {
        return AladdinPrd.run(args);
    }

    @Test
    void comPortTest() throws Exception {
        assertEquals(0, run("testComPort", "port=" + port));
        // A pty whose other side is another bare pty never answers, giving -1002. A missing device
        // path gives -1001.
        assertEquals(-1002, run("testComPort", "port=" + pty("pty,raw,echo=0")));
        assertEquals(-1001, run("testComPort", "port=/dev/ttyPRDnone"));
    }

    @Test
    void commands() {
        assertEquals(0, run("testCommand", "port=" + port, "cmd=$S", "cmd=$yD"));
        // -5 reports the refused $Q. The command count shows the run stopped there instead of
        // going on.
        assertEquals(-5, run("testCommand", "port=" + port, "cmd=$S", "cmd=$Q", "cmd=$HA00"));
        assertEquals(4, sim.state.stats.get("commands"), "$HA00 not sent after the refused $Q");
    }

    @Test
    void forceConnectionErasingConfiguration() {
        // Starts from a non-default interface, so that erase=true can be seen to restore 01.
        sim.state.iface = "02";
        assertEquals(0, run("forceConnection", "port=" + port, "erase=true", "cmd=$S", "cmd=$hA"));
        assertEquals("01", sim.state.iface);
    }

    @Test
    void firmwareWithListedBlocksOnly() throws Exception {
        // The 1D-1.1 sample has pages app and ble, but blocks=app limits the upgrade to the app
        // page.
        File dfw = FwSamples.dfw(dir, "1D-1.1", "0x5A02", "101000020", true);
        assertEquals(0, run("upgradeFw", "port=" + port, "file=" + dfw, "blocks=app"));
        assertEquals("[app]", FirmwareFace.pagesTaken(sim.state).keySet().toString());
        assertEquals("101000020", sim.state.release);
    }

    /** USBHID: upgradeFw starts the HID task, then starts it again to wait for the device; the link is the scanner's. */
    @Test
    @SuppressWarnings("unchecked")
    void firmwareOverUsbHid() throws Exception {
        // ConfigProps keeps its values in a static map, so the whitelist entry is put in directly
        // and emptied after the run.
        Field setting = ConfigProps.class.getDeclaredField("localValue");
        setting.setAccessible(true);
        ((Map<String, String>) setting.get(null)).put("IpWhitelist", "127.0.0.1:" + sim.getPort()); // usbHidHost's port
        // The pid here has no 0x prefix.
        File dfw = FwSamples.dfw(dir, "1D-1.0", "5A02", "101000021", true);
        assertEquals(0, run("upgradeFw", "port=USBHID", "file=" + dfw));
        assertEquals("101000021", sim.state.release);
        ((Map<String, String>) setting.get(null)).put("IpWhitelist", "");
    }

    @Test
    void jingles() throws Exception {
        // 300 and 90 frames give two jingles of different lengths.
        File a = wav("a.wav", 300), b = wav("b.wav", 90);
        File dfx = FwSamples.zip(new File(dir, "j.dfx"), "dfx.txt", "jingle=1,a.wav,A.SAP\njingle=2,b.wav,B.SAP\n", "a.wav", a,
                "b.wav", b);
        assertEquals(0, run("upgradeAudio", "port=" + port, "file=" + dfx));
        // Both slots hold the sound names from the manifest.
        assertEquals(Map.of(1, "A.SAP", 2, "B.SAP"), JingleFace.slots(sim.state));
        assertArrayEquals(Files.readAllBytes(a.toPath()), JingleFace.file(sim.state, 1));
        // The same package sent to a missing port gives -1.
        assertEquals(-1, run("upgradeAudio", "port=/dev/ttyPRDnone", "file=" + dfx));
    }

    private File wav(String name, int frames) throws Exception {
        // 8 kHz, 8-bit, mono, signed, little-endian. One byte per frame, so the zero array is
        // exactly frames long.
        AudioFormat f = new AudioFormat(8000, 8, 1, true, false);
        File w = new File(dir, name);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames]), f, frames), AudioFileFormat.Type.WAVE, w);
        return w;
    }

    @Test
    void badCommandLineRefused() {
        // -2 is returned for no arguments, a missing file= for upgradeFw, and a speed value that
        // is not a number.
        assertEquals(-2, AladdinPrd.run(new String[0]));
        assertEquals(-2, run("upgradeFw", "port=" + port));
        assertEquals(-2, run("testCommand", "port=" + port, "speed=fast"));
    }
}
