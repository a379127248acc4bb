/*
 * Exercises the image capture page against simulated scanners: a handheld one on loopback Ethernet
 * with a separate image socket, an FRS one reached as a serial pty bridged by socat, and OEM
 * engines. Setup starts the browser engine and the handheld simulator, finds it through the device
 * search and opens the page on it. The page and its document are static and shared by the tests,
 * which run in order and build on each other. The count of A_ tabs grows from one to three across
 * the first two tests, and later tests reopen the page on other devices. tabs() refreshes doc from
 * the page's browser at each call, and the other helpers act on the document found at the last
 * poll.
 */
package com.belnozo.view.jxbrowser.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.SelectElement;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.util.ARes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import simdevice.SimScanner;

/** J12 through the page's own joining: the simulated scanner on loopback Ethernet with its image socket. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImageCapturePageTest {

    static SimScanner sim;
    static ImageCapturePage page;
    /**
     * This is replaced at each tabs call. click, choose and save use it as it stood then, so a
     * page must be opened through openPage's wait before they work.
     */
    static Element doc;
    /**
     * This static temporary directory is shared by all tests and removed after the class.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void open() throws Exception {
        ChromiumEngine.getInstance().start(false, new FrontEndLanguage("English", "en", "us", true));
        // With port 0 the simulator takes a free port, which getPort returns. The image port is
        // read from the socketImageCaptureData resource, or is 53000 when unset.
        sim = new SimScanner(new String[] {"hhs", "--port", "0", "--image-port", ARes.getString("socketImageCaptureData", "53000")});
        openPage((DeviceId) Connection.searchDevice("ETHERNET:127.0.0.1:" + sim.getPort()).get(0));
    }

    static void openPage(DeviceId id) throws Exception {
        // This opens the page on a fresh device manager with a new frame as parent. Exactly one
        // Empty tab shows that the page has loaded, and the wait also sets doc.
        page = new ImageCapturePage(new JFrame("images"), false, new DeviceManager(id), false, false, false, false);
        waitFor(() -> tabs("Empty").size() == 1);
    }

    @AfterAll
    static void close() {
        // The simulator closes before the engine. The other tests close their own simulators.
        sim.close();
        ChromiumEngine.getInstance().shutdown();
    }

    @Test
    @Order(1)
    void autoCaptureIsSavedWhereTheUserSaysAndBrightnessReachesTheDevice() throws Exception {
        click("btnImgCaptureAuto");
        // A capture adds an A_ tab and removes the Empty placeholder, so the test waits for both.
        waitFor(() -> tabs("A_").size() == 1);
        waitFor(() -> tabs("Empty").isEmpty());
        File saved = dir.resolve("first.jpeg").toFile();
        // The target has no extension, and the file checked is first.jpeg, so the saved name gets
        // .jpeg added.
        save(tabs("A_").get(0), dir.resolve("first").toFile());
        waitFor(saved::exists);
        BufferedImage first = ImageIO.read(saved);
        assertEquals(640, first.getWidth());
        assertEquals(480, first.getHeight());

        Thread.sleep(1000); // a new time stamp for the next image
        JSlider brightness = find(JSlider.class, page.videoImage.getTopLevelAncestor()); // the first slider of the view
        // The slider is set on the event thread, and invokeAndWait returns once its listeners have
        // run.
        SwingUtilities.invokeAndWait(() -> brightness.setValue(80));
        // The test waits until the page's label shows 80 before capturing, so that the setting has
        // been handled first.
        waitFor(() -> doc.findElementById("brightnessView").get().textContent().equals("80"));
        click("btnImgCaptureAuto");
        waitFor(() -> tabs("A_").size() == 2);
        File brighter = dir.resolve("brighter.jpeg").toFile();
        save(tabs("A_").get(1), brighter);
        waitFor(brighter::exists);
        // This compares the mean of the first band, which must rise by more than 40 once
        // brightness 80 is applied.
        assertTrue(mean(ImageIO.read(brighter)) > mean(first) + 40, "brightness 80 sent before the capture");
    }

    /** The device search probes the line again while the page uses it (as at the program's start): the page keeps it. */
    @Test
    @Order(2)
    void aSearchProbeOfThePagesLineLeavesTheCaptureWorking() throws Exception {
        // A second search still finds exactly one device while the page holds the line.
        assertEquals(1, Connection.searchDevice("ETHERNET:127.0.0.1:" + sim.getPort()).size());
        Thread.sleep(1000); // the page ignores a click while its last capture thread ends, and a new time stamp
        click("btnImgCaptureAuto");
        waitFor(() -> tabs("A_").size() == 3);
    }

    /** Sequence images come raw; the byte count gives the size of the BMP shown. */
    @Test
    @Order(3)
    void rawSequenceImagesAreShownThroughTheSizeTable() throws Exception {
        click("btnImgCaptureSequence");
        // One sequence capture gives five tabs whose ids start with S0000.
        waitFor(() -> tabs("S0000").size() == 5);
        for (String id : tabs("S0000")) {
            assertRawShown(id, 640, 480);
        }
    }

    /**
     * A raw image is shown as a .bmp file next to its .raw file. The raw file holds one byte per
     * pixel, so 640 by 480 must be 307200 bytes.
     */
    static void assertRawShown(String id, int width, int height) throws Exception {
        String shown = doc.findElementById(id).get().findElementById("tmpImage").get().attributeValue("src");
        assertTrue(shown.endsWith(".bmp"), shown);
        BufferedImage img = ImageIO.read(new File(shown));
        assertEquals(width, img.getWidth());
        assertEquals(height, img.getHeight());
        assertEquals(width * height, new File(shown.replace(".bmp", ".raw")).length());
    }

    @Test
    @Order(4)
    void closingStopsThePreviewAndRemovesTheTemporaryImages() throws Exception {
        click("btnImgCaptureWithPreview");
        // An icon on the label shows that a preview frame has arrived.
        waitFor(() -> page.labelImageToShow.getIcon() != null);
        assertTrue(page.videoImage.isVisible());
        boolean[] closed = {false};
        // The flag sits in an array so the lambda can set it. Checking it right after closePage
        // needs the event to fire before closePage returns.
        page.addPropertyChangeListener(ImageCapturePage.IMAGE_CAPTURE_PAGE_CLOSED, e -> closed[0] = true);
        page.closePage();
        assertTrue(closed[0]);
        // Closing must remove the temporary images folder under the application data path.
        assertFalse(new File(AppDataProps.get().getAppDataPath(), "temp/images").exists());
    }

    /** An FRS scanner on a serial line (socat pty): the chosen imager and format come back. */
    @Test
    @Order(5)
    void frsCaptureTakesTheChosenImagerAndFormat() throws Exception {
        // Without socat at this path the test is skipped, not failed.
        assumeTrue(new File("/usr/bin/socat").canExecute(), "socat absent");
        SimScanner frs = new SimScanner(new String[] {"frs", "--port", "0"});
        Path link = dir.resolve("ttyUSBimg");
        // socat makes a raw pty with echo off, linked at link, and forwards it to the simulator's
        // TCP port, so the page talks to it as a serial line.
        Process socat = new ProcessBuilder("socat", "pty,link=" + link + ",raw,echo=0", "tcp:127.0.0.1:" + frs.getPort()).start();
        try {
            waitFor(() -> link.toFile().exists());
            // The connection string reads port, then 115200 baud, no parity, 8 data bits and 1
            // stop bit.
            openPage((DeviceId) Connection.searchDeviceFRS("RS232:" + link + ":115200:N:8:1").get(0));
            // Options are chosen by their value attribute, and the test expects a 1280 by 800 raw
            // image for this pair.
            choose("sensorTypeSelection", "01");
            choose("imageFormatSelection", "02");
            click("btnImgCaptureAuto");
            waitFor(() -> tabs("A_").size() == 1);
            assertRawShown(tabs("A_").get(0), 1280, 800);
            page.closePage();
        } finally {
            // The pty bridge and the simulator are stopped even when an assertion fails.
            socat.destroy();
            frs.close();
        }
    }

    /** An OEM scan engine: its task writes the file itself and hands it to the page. */
    @Test
    @Order(6)
    void oemCaptureComesAsTheEnginesFile() throws Exception {
        SimScanner oem = new SimScanner(new String[] {"oem", "--port", "0"});
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", oem.getPort())) {
            s.getOutputStream().write("IMGSET 00 30 -20\rIMGGET\r".getBytes());
            // Reading one byte blocks until the engine answers, so the page opens only after the
            // setting is in place.
            s.getInputStream().read(); // the engine answers once it has taken the setting
            openPage((DeviceId) Connection.searchDevice("ETHERNET:127.0.0.1:" + oem.getPort()).get(0));
            // the engine's own contrast and brightness are shown on the sliders
            assertEquals("30 -20", doc.findElementById("contrastView").get().textContent() + " "
                    + doc.findElementById("brightnessView").get().textContent());
            click("btnImgCaptureAuto");
            waitFor(() -> tabs("A_").size() == 1);
            // The shown image is the file the engine's task wrote, read straight from the tab's
            // src attribute.
            String file = doc.findElementById(tabs("A_").get(0)).get().findElementById("tmpImage").get().attributeValue("src");
            assertEquals(640, ImageIO.read(new File(file)).getWidth());
            page.closePage();
        } finally {
            oem.close();
        }
    }

    /** An OEM engine gone before the page opens (no task): the page still closes. */
    @Test
    @Order(7)
    void oemEngineGoneThePageStillCloses() throws Exception {
        SimScanner oem = new SimScanner(new String[] {"oem", "--port", "0"});
        DeviceManager engine = new DeviceManager((DeviceId) Connection.searchDevice("ETHERNET:127.0.0.1:" + oem.getPort()).get(0));
        // Opening the connection before closing the simulator leaves the page a line whose peer
        // has gone.
        engine.getDevice().getConnection(); // the line is open, then the engine goes
        oem.close();
        page = new ImageCapturePage(new JFrame("images"), false, engine, false, false, false, false);
        waitFor(() -> tabs("Empty").size() == 1);
        // closePage runs on another thread and the test fails if it takes longer than 20 seconds,
        // so a hang cannot stall the run.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> page.closePage());
    }

    static void choose(String select, String value) {
        ((SelectElement) doc.findElementById(select).get()).options().stream()
                .filter(o -> o.attributeValue("value").equals(value)).findFirst().get().select();
    }

    static void click(String id) {
        doc.findElementById(id).get().click();
    }

    /** Ids of the image tabs starting with prefix, oldest first. */
    static List<String> tabs(String prefix) {
        // doc becomes null while the browser has no frame or document yet, and then the list is
        // empty. Tab ids are kept in document order and matched by prefix.
        doc = ChromiumEngine.getInstance().getSecondaryBrowser(ImageCapturePage.class.getName()).mainFrame()
                .flatMap(f -> f.document()).flatMap(d -> d.documentElement()).orElse(null);
        return doc == null ? List.of() : doc.findElementById("myTabContent").get().findElementsByClassName("tab-pane").stream()
                .map(e -> e.attributeValue("id")).filter(id -> id.startsWith(prefix)).collect(Collectors.toList());
    }

    /** The pane's save button, answered in the save dialog with the file given. */
    static void save(String id, File target) throws Exception {
        // The pane's save button is found by its btn-warning class.
        doc.findElementById(id).get().findElementByClassName("btn-warning").get().click();
        JFileChooser[] chooser = {null};
        // Assigning inside the condition keeps the chooser that was found. Selecting the file and
        // approving it on the event thread closes the dialog as if the user had confirmed it.
        waitFor(() -> (chooser[0] = chooser()) != null);
        SwingUtilities.invokeAndWait(() -> {
            chooser[0].setSelectedFile(target);
            chooser[0].approveSelection();
        });
    }

    static JFileChooser chooser() {
        for (Window w : Window.getWindows()) {
            // Any showing window is searched, not only dialogs.
            JFileChooser c = w.isShowing() ? find(JFileChooser.class, w) : null;
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    static <T> T find(Class<T> type, Component c) {
        // The component itself is tested before its children, so a match at the top returns at
        // once.
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container k) {
            for (Component child : k.getComponents()) {
                T f = find(type, child);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * This is the average of the first band over every pixel. For a 640 by 480 image the sum is
     * divided by 307200 in all.
     */
    static double mean(BufferedImage img) {
        double sum = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                sum += img.getRaster().getSample(x, y, 0);
            }
        }
        return sum / img.getWidth() / img.getHeight();
    }

    static void waitFor(BooleanSupplier condition) {
        // Captures and device searches get 15 seconds instead of the default ten.
        HomePageTest.waitFor(condition, 15);
    }
}
