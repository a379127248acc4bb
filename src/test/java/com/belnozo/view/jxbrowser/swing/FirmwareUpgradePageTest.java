/*
 * Runs each firmware upgrade through FirmwareUpgradePage against a new SimScanner per test.
 * startSim launches it, open builds the page for a file made by FwSamples, element polls the
 * page's DOM until a control is enabled, answer clicks through the Swing message dialogs, and the
 * page's close event puts its value into the closed queue. Serial cases use a socat pty link
 * /dev/ttyUSB<n> to the simulator's TCP port and are skipped where socat or a writable /dev is
 * missing. Each upgrade is checked by reading the release back over TCP with release(). The engine
 * is started once for the class, and stop() ends socat and the simulator after each test.
 */
package com.belnozo.view.jxbrowser.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.firmware.FwSamples;
import com.belnozo.model.resource.FrontEndLanguage;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.HHRProtocol;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.util.LRes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simdevice.SimScanner;

/** Upgrades through the firmware page against the simulated scanner, one per file kind and transport. */
class FirmwareUpgradePageTest {

    @TempDir
    File dir;
    private SimScanner sim;
    private Process socat;
    /**
     * Holds the value from FIRMWARE_UPGRADE_PAGE_CLOSED until a test polls it with a timeout; with
     * capacity 1, add throws if a second value arrives before the first is taken.
     */
    private final BlockingQueue<Object> closed = new ArrayBlockingQueue<>(1);
    private FirmwareUpgradePage page;

    @BeforeAll
    static void engine() {
        ChromiumEngine.getInstance().start(false, new FrontEndLanguage("English", "en", "US"));
    }

    @AfterEach
    void stop() {
        if (socat != null) {
            socat.destroy();
        }
        if (sim != null) {
            sim.close();
        }
    }

    private String startSim(String type, String... more) throws Exception {
        String[] a = {type, "--port", "0"};
        sim = new SimScanner(more.length == 0 ? a : concat(a, more));
        return "ETHERNET:127.0.0.1:" + sim.getPort();
    }

    private static String[] concat(String[] a, String[] b) {
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** The simulated scanner's serial face: a /dev/ttyUSB link (listed by the port search) made by socat. */
    private String serialFace(int n) throws Exception {
        assumeTrue(new File("/usr/bin/socat").canExecute(), "socat absent");
        Path link = Path.of("/dev/ttyUSB" + n);
        assumeTrue(Files.isWritable(link.getParent()), "/dev not writable");
        socat = new ProcessBuilder("socat", "pty,link=" + link + ",raw,echo=0", "tcp:127.0.0.1:" + sim.getPort()).start();
        // Polls up to 50 times at 100 ms for socat to create the link; the path is returned even
        // if it never appeared, so a missing link shows up later as a port that is not offered.
        for (int i = 0; i < 50 && !Files.exists(link); i++) {
            Thread.sleep(100);
        }
        return link.toString();
    }

    /**
     * Opens its own connection on line, reads the identification, closes the connection, and
     * returns the REL field parsed from the identification.
     */
    private String release(String line) throws Exception {
        Connection c = Connection.get(line);
        String ids = Connection.readIdentification(c);
        c.close();
        return HHRProtocol.parseIdentification(ids).get(HHRProtocol.REL);
    }

    /**
     * Builds the page with a new owner JFrame and the file path, sends the close event's new value
     * into closed, and waits up to 100 × 100 ms until the file name shows in the load-file input.
     */
    private void open(File file, List<DeviceId> devices) throws Exception {
        page = new FirmwareUpgradePage(new JFrame("Firmware"), file.getAbsolutePath());
        page.addPropertyChangeListener(FirmwareUpgradePage.FIRMWARE_UPGRADE_PAGE_CLOSED, e -> closed.add(e.getNewValue()));
        page.openPage(false, devices);
        for (int i = 0; i < 100 && !file.getName().equals(((InputElement) element("inputFWULoadDFWFile")).value()); i++) {
            Thread.sleep(100); // the buttons are enabled once the file is loaded
        }
    }

    /**
     * Retries up to 100 times at 100 ms. A missing frame, document, root or id throws
     * NoSuchElementException from get() and is retried, and so is a disabled element; only an
     * enabled element is returned.
     */
    private Element element(String id) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                Element e = ChromiumEngine.getInstance().getSecondaryBrowser(FirmwareUpgradePage.class.getName())
                        .mainFrame().get().document().get().documentElement().get().findElementById(id).get();
                if (!e.hasAttribute("disabled")) {
                    return e;
                }
            } catch (java.util.NoSuchElementException x) {
                // not loaded yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError(id + " not enabled");
    }

    private void select(String selectId, String value) throws Exception {
        for (OptionElement o : ((SelectElement) element(selectId)).options()) {
            if (o.attributeValue("value").equals(value)) {
                o.select();
                return;
            }
        }
        fail(value + " not offered in " + selectId);
    }

    /** Waits for a message dialog, answers it with value and returns its message. */
    private static String answer(int value) throws Exception {
        // Checks every window each round for a showing dialog that holds a JOptionPane, then sets
        // value every 200 ms until the dialog hides, because a value set before the dialog resets
        // it is lost.
        for (int i = 0; i < 1200; i++) {
            for (Window w : Window.getWindows()) {
                JOptionPane op = w instanceof JDialog && w.isShowing() ? find(w) : null;
                for (int k = 0; op != null && w.isShowing(); k++) {
                    Thread.sleep(200); // a dialog resets its value once shown: answer after that
                    SwingUtilities.invokeAndWait(() -> op.setValue(value));
                }
                if (op != null) {
                    return String.valueOf(op.getMessage());
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no message dialog");
    }

    /**
     * Depth-first search for the first JOptionPane under c.
     */
    private static JOptionPane find(Container c) {
        for (Component k : c.getComponents()) {
            JOptionPane p = k instanceof JOptionPane ? (JOptionPane) k : k instanceof Container ? find((Container) k) : null;
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * The success dialog is answered No, and the page must then close with RET_OK within 30 s; the
     * argument only labels that assertion.
     */
    private void succeeds(String closeAnswerNo) throws Exception {
        assertEquals(LRes.getString("UPGRADE_OK_FIRMWARE_LABEL"), answer(JOptionPane.NO_OPTION));
        assertEquals(FirmwareUpgradePage.RET_OK, closed.poll(30, TimeUnit.SECONDS), closeAnswerNo);
    }

    @Test
    void dfwOverSerial() throws Exception {
        String eth = startSim("hhs");
        String port = serialFace(91);
        open(FwSamples.dfw(dir, "1D-1.0", "5A02", "101000010", true), null);
        select("selectFWUPort", port);
        element("btnFWUUpgradeViaRS232STD").click();
        succeeds("No closes the page");
        // The release is read back over TCP even though the upgrade went through the pty, since
        // both links lead to the same simulator.
        assertEquals("101000010", release(eth));
    }

    @Test
    void dfwOverEthernetAndWrongPid() throws Exception {
        String eth = startSim("hhs");
        open(FwSamples.dfw(dir, "1D-1.0", "0x0BAD", "101000011", true), null);
        ((InputElement) element("inputFWUHost")).value("127.0.0.1:" + sim.getPort());
        element("btnFWUUpgradeViaEthernet").click();
        // A file with PID 0x0BAD is refused with a message naming the scanner's PID 5A02, and the
        // release stays at 101000003.
        String refused = answer(JOptionPane.OK_OPTION);
        assertTrue(refused.contains(LRes.getString("PID_LABEL") + " 5A02"), refused);
        assertEquals("101000003", release(eth));

        // Closing without an upgrade gives RET_CANCEL; the page is then opened again with a file
        // whose PID, 0x5A02, is accepted.
        element("btnFWUClose").click();
        assertEquals(FirmwareUpgradePage.RET_CANCEL, closed.poll(10, TimeUnit.SECONDS));

        open(FwSamples.dfw(dir, "1D-1.0", "0x5A02", "101000012", true), null);
        ((InputElement) element("inputFWUHost")).value("127.0.0.1:" + sim.getPort());
        element("btnFWUUpgradeViaEthernet").click();
        succeeds("No closes the page");
        assertEquals("101000012", release(eth));
    }

    /** The window's close box while an upgrade holds Close disabled (here on its protocol message) leaves the page open. */
    @Test
    void closeBoxWhileUpgrading() throws Exception {
        startSim("hhs");
        open(FwSamples.dfw(dir, "1D-2.0", "5A02", "101000013", true), null);
        ((InputElement) element("inputFWUHost")).value("127.0.0.1:" + sim.getPort());
        element("btnFWUUpgradeViaEthernet").click();
        // Close is private, so reflection reads it to wait until the upgrade disables it.
        Field f = FirmwareUpgradePage.class.getDeclaredField("mJButtonClose");
        f.setAccessible(true);
        JButton close = (JButton) f.get(page);
        HomePageTest.waitFor(() -> !close.isEnabled());
        Window w = SwingUtilities.getWindowAncestor(close);
        // The close event is dispatched on the event thread; the window must still be showing
        // afterwards.
        SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
        assertTrue(w.isShowing());
        // The upgrade's message names the file's 1D-2.0, and answering it lets the upgrade finish
        // with RET_OK.
        assertTrue(answer(JOptionPane.OK_OPTION).contains("1D-2.0"));
        assertEquals(FirmwareUpgradePage.RET_OK, closed.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void s37OverSerial() throws Exception {
        String eth = startSim("hhs");
        String port = serialFace(92);
        // The DeviceId is built from identification read over the pty at 115200 8N1 and given that
        // connection line, so the page opens with a known device and no port needs to be selected.
        DeviceId id = new DeviceId(Connection.readIdentification(Connection.get("RS232:" + port + ":115200:N:8:1")));
        id.setConnectionLine("RS232:" + port + ":115200:N:8:1");
        open(FwSamples.s37(dir, "0BAD", "101000020"), List.of(id));
        element("btnFWUUpgradeViaRS232STD").click();
        // With a device given, an S37 file with a PID mismatch is refused with its own message;
        // the close value is then taken unchecked so that the queue is empty for the second open.
        assertEquals(LRes.getString("FIRMWARE_UPDATE_S37_ERROR_PID_NOT_MATCH"), answer(JOptionPane.OK_OPTION));
        element("btnFWUClose").click();
        closed.poll(10, TimeUnit.SECONDS);

        open(FwSamples.s37(dir, "5A02", "101000021"), List.of(id));
        element("btnFWUUpgradeViaRS232STD").click();
        succeeds("No closes the page");
        assertEquals("101000021", release(eth));
    }

    @Test
    void swuOverEthernet() throws Exception {
        String eth = startSim("frs");
        open(FwSamples.swu(dir, "0x5A01", "201000030"), null);
        ((InputElement) element("inputFWUHost")).value("127.0.0.1:" + sim.getPort());
        element("btnFWUUpgradeViaEthernet").click();
        succeeds("No closes the page");
        assertEquals("201000030", release(eth));
    }

    @Test
    void zipThroughTheUpdater() throws Exception {
        String eth = startSim("hhs");
        String port = serialFace(93);
        File dfw = FwSamples.dfw(dir, "1D-1.0", "5A02", "101000040", true);
        // lines that upgrades leave open on the port, under two settings, then the device search's probe: the updater gets the port
        Connection.get("RS232:" + port + ":9600:N:8:1");
        Connection.get("RS232:" + port + ":115200:N:8:1");
        // The device search's probe must still succeed while the two lines remain open.
        assertTrue(DeviceConnectionDetectAndMonitor.checkDetectedDeviceConnection("RS232:" + port + ":115200:N:8:1"));
        // The zip holds package.txt, which names the device and fw.dfw; the updater upgrades from
        // that DFW, so release 101000040 must read back.
        open(FwSamples.zip(new File(dir, "oem.zip"), "package.txt", "device=SIM HS100\nfirmware=fw.dfw\n", "fw.dfw", dfw), null);
        select("selectFWUPort", port);
        element("btnFWUUpgradeViaRS232STD").click();
        succeeds("No closes the page");
        assertEquals("101000040", release(eth));
    }
}
