/*
 * Drives the home page's own device detection against a SimScanner started with port 0, whose real
 * port comes from getPort. setting() writes that host into the IP whitelist by putting it straight
 * into ConfigProps' private localValue map. Where socat and a writable /dev exist, start() links a
 * pty under /dev/ttyUSB95..99 to the scanner's TCP port, so the scanner also shows as a serial
 * device; otherwise tty stays null and the serial tests are skipped. The tests run in @Order and
 * share static state: one home page and its device list, and the detection page opened in test 2
 * and reused in test 3.
 */
package com.belnozo.view.jxbrowser.swing;

import static com.belnozo.view.jxbrowser.swing.HomePageTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import legacy.smart.util.LRes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import simdevice.SimScanner;

/**
 * J2, J3, J4 through the home page's own joining: the simulated scanner found by the full search, once over TCP and
 * once over its serial face (a pty link /dev/ttyUSB<n> made by socat), the detection page's custom-host and
 * selected-port searches, and the alive check dropping the scanner once it stops.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceDetectionTest {

    static SimScanner sim;
    /**
     * This is the socat process that bridges the pty link to the simulator; it stays null when no
     * link was made, and stop() then skips it.
     */
    static Process socat;
    /** The scanner's serial port, or null where socat or a writable /dev is missing. */
    static String tty;
    static String host;
    static HomePage home;

    /**
     * Uses reflection to put a value into ConfigProps' static localValue map, bypassing its
     * setters; the cast requires that field to be a Map<String, String>.
     */
    @SuppressWarnings("unchecked")
    static void setting(String key, String value) throws Exception {
        Field f = ConfigProps.class.getDeclaredField("localValue");
        f.setAccessible(true);
        ((Map<String, String>) f.get(null)).put(key, value);
    }

    @BeforeAll
    static void start() throws Exception {
        sim = new SimScanner(new String[] {"hhs", "--port", "0"});
        host = "127.0.0.1:" + sim.getPort();
        setting("IpWhitelist", host);
        setting("IpBlacklist", "");
        // Tries ttyUSB95 to 99 and stops at the first free name, so an existing device is never
        // replaced; without an executable /usr/bin/socat or a writable /dev the loop does not run.
        for (int n = 95; n < 100 && tty == null && new File("/usr/bin/socat").canExecute() && Files.isWritable(Paths.get("/dev")); n++) {
            Path link = Paths.get("/dev/ttyUSB" + n);
            // NOFOLLOW_LINKS makes a dangling link also count as taken.
            if (!Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                socat = new ProcessBuilder("socat", "pty,link=" + link + ",raw,echo=0", "tcp:" + host).start();
                // socat creates the link on its own, so the code waits for the link before
                // recording it as tty.
                waitFor(() -> Files.exists(link), 5);
                tty = link.toString();
            }
        }
        ConfigProps.get().setAutomaticUpdates("false"); // the updater has its own test
        FrontEndLanguage lang = new FrontEndLanguage("English", "en", "us", true);
        ChromiumEngine.getInstance().start(false, lang);
        home = new HomePage(new Localization(lang));
        home.openPage();
    }

    @AfterAll
    static void stop() throws Exception {
        // Clears the whitelist entry so the static settings map no longer points at the simulator.
        setting("IpWhitelist", "");
        sim.close();
        if (socat != null) {
            socat.destroy();
        }
        if (ChromiumEngine.getInstance().isRunning()) {
            ChromiumEngine.getInstance().shutdown();
        }
    }

    /** The texts of the home page's device list. */
    static List<String> listed() {
        // While mJxDocElement is null an empty list is returned; otherwise the result is the inner
        // text of each list-group-item under #detectedDevices.
        Element root = home.mJxDocElement;
        return root == null ? List.of() : root.findElementById("detectedDevices").get()
                .findElementsByClassName("list-group-item").stream().map(Element::innerText).toList();
    }

    static boolean listedOnly(String port) {
        List<String> l = listed();
        // The result is false on an empty list and true only when every entry is the simulator on
        // that port, so it serves as a wait condition for a search that has replaced the list.
        return !l.isEmpty() && l.stream().allMatch(t -> t.contains("SIM HS100") && t.contains(port));
    }

    /**
     * Walks frame, document, root and id through Optionals and gives null at the first missing
     * step, so callers can poll until the element is there.
     */
    static Element page(String id) {
        return ChromiumEngine.getInstance().getSecondaryBrowser(DeviceDetectionPage.class.getName()).mainFrame()
                .flatMap(f -> f.document()).flatMap(d -> d.documentElement()).flatMap(e -> e.findElementById(id)).orElse(null);
    }

    /**
     * Depth-first search for the first component of the given type whose label or button text
     * equals text, where null matches any; a matching type other than JLabel is cast to
     * AbstractButton, so text must be null for other types, such as JTextField.
     */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(child instanceof JLabel l ? l.getText() : ((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            T found = child instanceof Container k ? find(k, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The detection page's dialog (other tests may leave dialogs of their own open). */
    static JDialog dialog() {
        for (Window w : Window.getWindows()) {
            // The detection dialog is recognised by its custom-host title label, which sets it
            // apart from dialogs that other tests leave open.
            if (w instanceof JDialog d && w.isShowing() && find(d, JLabel.class, LRes.getString("DEVICE_AUTO_DETECTION_ETH_CUSTOM_TITLE")) != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    @Order(1)
    void fullSearchListsTheScannerOverTcpAndSerial() throws Exception {
        // The full search runs in the background: the test first waits for the TCP entry, which
        // also carries serial number H10000001, then for the serial entry.
        waitFor(() -> listed().stream().anyMatch(t -> t.contains("SIM HS100") && t.contains(host) && t.contains("H10000001")), 30);
        if (tty != null) {
            waitFor(() -> listed().stream().anyMatch(t -> t.contains("SIM HS100") && t.contains(tty)), 30);
        }
        // checkNumberEthernetSocket counts network searches still running; reading this private
        // AtomicInteger lets the test wait until all have ended before it counts entries.
        Field ethernet = home.mDeviceMonitor.getClass().getDeclaredField("checkNumberEthernetSocket");
        ethernet.setAccessible(true);
        AtomicInteger searching = (AtomicInteger) ethernet.get(home.mDeviceMonitor);
        waitFor(() -> searching.get() == 0, 30);
        // After every network search has ended, the host must appear once, not once per search.
        assertEquals(1, listed().stream().filter(t -> t.contains(host)).count(), "one entry from the network searches: " + listed());
        // the image of the model's highest release in products.json (or the placeholder: the product list is read
        // by several search threads at once)
        List<String> srcs = home.mJxDocElement.findElementsByClassName("img-fluid").stream().map(i -> i.attributeValue("src")).toList();
        assertTrue(srcs.stream().allMatch(i -> i.equals("../datalogic-aladdin/assets/data/ConfigRepository/SIMHS100_101000003/device.png")
                || i.equals("assets/images/unknown_device.png")), srcs.toString());
    }

    @Test
    @Order(2)
    void detectionPageSearchesATypedHost() throws Exception {
        home.mJxDocElement.findElementById("btnDeviceDetection").get().click();
        // the window's close box while the page sets up (Close disabled) leaves the page open
        waitFor(() -> dialog() != null && !find(dialog(), JButton.class, LRes.getString("HOME_PAGE_CLOSE")).isEnabled(), 10);
        JDialog d = dialog();
        // Sends the close event on the event thread; the check inside invokeAndWait skips it if
        // setup finished in the meantime.
        SwingUtilities.invokeAndWait(() -> {
            if (!find(d, JButton.class, LRes.getString("HOME_PAGE_CLOSE")).isEnabled()) {
                d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
            }
        });
        // The dialog must still be showing after the close event.
        assertTrue(d.isShowing());
        // the page is set up once its host list is filled and Close is enabled again
        waitFor(() -> page("selectIPHost") != null && ((SelectElement) page("selectIPHost")).options().stream()
                .anyMatch(o -> o.attributeValue("value").equals(host)), 30);
        waitFor(() -> dialog() != null && find(dialog(), JButton.class, LRes.getString("HOME_PAGE_CLOSE")).isEnabled(), 10);
        assertEquals(1, ((SelectElement) page("selectIPHost")).options().size(), "the host once");
        Element custom = page("btnSearchOnCustomHost");
        assertTrue(custom.hasAttribute("disabled"), "no host typed yet");
        // Setting the text alone does not enable the custom-host button; Enter is handed straight
        // to the field's key listeners, which is what makes the page take up the typed host.
        SwingUtilities.invokeAndWait(() -> {
            JTextField field = find(dialog(), JTextField.class, null);
            field.setText(host);
            for (KeyListener l : field.getKeyListeners()) {
                l.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            }
        });
        waitFor(() -> !custom.hasAttribute("disabled"), 5);
        // A custom-host search replaces the list, so afterwards only the simulator on host may be
        // listed.
        custom.click();
        waitFor(() -> listedOnly(host), 30);
    }

    @Test
    @Order(3)
    void detectionPageSearchesTheSelectedPort() {
        // Runs on the detection page that test 2 left open; orElseThrow fails if the port search
        // did not offer the pty link.
        assumeTrue(tty != null, "no serial face: socat or a writable /dev is missing");
        OptionElement port = ((SelectElement) page("selectCOMPort")).options().stream()
                .filter(o -> o.attributeValue("value").equals(tty)).findFirst().orElseThrow();
        port.select();
        page("btnSearchOnSelectedPort").click();
        waitFor(() -> listedOnly(tty), 30);
    }

    @Test
    @Order(4)
    void aliveCheckDropsTheStoppedScanner() throws Exception {
        assumeTrue(tty != null, "no serial face: socat or a writable /dev is missing");
        // Starts from the state test 3 left: only the serial entry is listed.
        waitFor(() -> listedOnly(tty), 5);
        // Closing the simulator ends socat's TCP side; the test waits for the link to vanish and
        // then for the alive check to empty the list.
        sim.close();
        waitFor(() -> !Files.exists(Paths.get(tty)), 10);
        waitFor(() -> listed().isEmpty(), 10);
    }

    @Test
    @Order(5)
    void searchEndsAfterAModuleReplyWithoutDescription() throws Exception {
        // A loopback UDP socket acts as the module, and the whitelist is set to it alone; it
        // answers the first datagram with the three bytes "02:" and then stops.
        try (DatagramSocket module = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            setting("IpWhitelist", "127.0.0.1:" + module.getLocalPort());
            new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[64], 64);
                    module.receive(p);
                    module.send(new DatagramPacket("02:".getBytes(), 3, p.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            }).start();
            Field ethernet = home.mDeviceMonitor.getClass().getDeclaredField("checkNumberEthernetSocket");
            ethernet.setAccessible(true);
            AtomicInteger searching = (AtomicInteger) ethernet.get(home.mDeviceMonitor);
            // Starts a search directly; the counter must first rise, which shows the search began,
            // and then fall back to zero, which shows it ended after that reply.
            home.mDeviceMonitor.startDeviceSearchWorker(null);
            waitFor(() -> searching.get() > 0, 10);
            waitFor(() -> searching.get() == 0, 30);
        }
    }
}
