package com.belnozo.view.jxbrowser.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.util.LRes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import simdevice.SimScanner;

/** J5-J8 through the home page's device list (onClickOnDevice) and the product view, against the simulated scanners. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProductPageTest {
    static HomePage home;
    static SimScanner frs, hhs;
    @TempDir
    static Path dir;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() throws Exception {
        frs = new SimScanner(new String[] {"frs", "--port", "0"});
        hhs = new SimScanner(new String[] {"hhs", "--port", "0", "--bind", "127.0.0.2"}); // a host of its own
        // Each whitelist entry is host:port, entries are separated by semicolons, and the ports
        // are the ones the simulators chose.
        Field setting = ConfigProps.class.getDeclaredField("localValue");
        setting.setAccessible(true);
        ((Map<String, String>) setting.get(null)).put("IpWhitelist", "127.0.0.1:" + frs.getPort() + ";127.0.0.2:" + hhs.getPort());
        FrontEndLanguage lang = new FrontEndLanguage("English", "en", "us", true);
        // Removing the instance first makes this class start a new engine instead of one left from
        // another test class.
        ChromiumEngine.removeInstance();
        ChromiumEngine.getInstance().start(false, lang);
        ConfigProps.get().setAutomaticUpdates("false");
        home = new HomePage(new Localization(lang));
        home.openPage();
        waitFor(() -> home.mJxDocElement != null);
        // The tests start once the network search is over (the serial ports' search may go on).
        Field ethernet = home.mDeviceMonitor.getClass().getDeclaredField("checkNumberEthernetSocket");
        ethernet.setAccessible(true);
        // The counter is read live on each poll, and zero marks the end of the Ethernet search.
        AtomicInteger searching = (AtomicInteger) ethernet.get(home.mDeviceMonitor);
        // The test waits until at least two items are listed and the Ethernet search counter is
        // zero.
        waitFor(() -> el("detectedDevices").findElementsByClassName("list-group-item").size() >= 2 && searching.get() == 0);
    }

    /** The user clicks the device in the home page's list of detected devices. */
    static void clickDevice(SimScanner sim) {
        // A device's list item is found by ":" plus its port anywhere in the item's text. The wait
        // covers an item that appears late.
        String port = ":" + sim.getPort();
        waitFor(() -> el("detectedDevices").findElementsByClassName("list-group-item").stream().anyMatch(i -> i.innerText().contains(port)));
        el("detectedDevices").findElementsByClassName("list-group-item").stream().filter(i -> i.innerText().contains(port))
                .findFirst().get().click();
    }

    @AfterAll
    static void stop() {
        // The engine is shut down and removed before the simulators stop, so a later class again
        // gets a fresh instance.
        ChromiumEngine.getInstance().shutdown();
        ChromiumEngine.removeInstance();
        frs.close();
        hhs.close();
    }

    static void waitFor(BooleanSupplier condition) {
        // The deadline is 20 seconds. The failure text names any message box still showing and is
        // built only when the assertion fails.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, () -> "timed out; message shown: "
                    + (find(JOptionPane.class) == null ? "none" : find(JOptionPane.class).getMessage()));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static Element el(String id) {
        // get throws when no element has the id, which fails the calling test.
        return home.mJxDocElement.findElementById(id).get();
    }

    static String values() {
        // Tests match configuration lines in this text by substring.
        return el("productValues").innerText();
    }

    static <T extends Component> T find(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                T c = find((Container) w, type);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * This is a depth-first search that returns the first child of the type. A dialog's own window
     * is not itself tested.
     */
    static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user picks the file in the file dialog. */
    static void choose(File file) {
        waitFor(() -> find(JFileChooser.class) != null);
        JFileChooser chooser = find(JFileChooser.class);
        // invokeLater does not wait. Callers then wait on the message box, which shows only after
        // the file has been handled.
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** The text of the message shown, which the user then closes. */
    static String message() {
        waitFor(() -> find(JOptionPane.class) != null);
        // The pane is answered on the event thread, and the test waits until it has gone before
        // returning its message through String.valueOf.
        JOptionPane pane = find(JOptionPane.class);
        SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
        waitFor(() -> find(JOptionPane.class) == null);
        return String.valueOf(pane.getMessage());
    }

    static void type(String id, String text) {
        ((InputElement) el(id)).value(text);
    }

    @Test
    @Order(1)
    void openingTheDeviceReadsItsConfigurationIntoItsTab() {
        // The item is set before the device opens, so the first read shows it as Disabled.
        frs.state.current.put("0200", "00");
        clickDevice(frs);
        String href = "#/configuration/product/127.0.0.1:" + frs.getPort();
        waitFor(() -> values().contains("0200 Code 39 00 (Disabled)"));
        Element item = el("prod-tabs").findElementsByClassName("nav-item").get(0);
        assertEquals(href, item.findElementByTagName("a").get().attributeValue("href"));
        assertEquals("SIM FR200 [127.0.0.1:" + frs.getPort() + "]", item.findElementByTagName("a").get().textContent());
        assertTrue(item.findElementByClassName("close").isPresent());
        // The tab's map entry must be the very device manager the global list has selected.
        assertSame(home.mProductTabMap.get(href), DeviceManagerList.get().getDeviceManagerSelected());
        assertTrue(home.beingProductPage);
        assertTrue(values().contains("0100 Beeper volume 02 (Medium)"), values());
        waitFor(() -> el("productInfo").innerText().contains("Configuration marker"));
        String info = el("productInfo").innerText();
        assertTrue(info.contains("Model: SIM FR200") && info.contains("Serial number: F20000001")
                && info.contains("Board serial number: BF20000001") && info.contains("Configuration ID: SIMCONFIG1"), info);
    }

    @Test
    @Order(2)
    void writtenItemsAreReadBackAndSecureOnesRefused() {
        // Entries are split on commas and spaces. Item 0100 becomes 03 and item 0101 becomes 00C8,
        // while item 0400 is refused because it is secure.
        type("productChangedItems", "010003, 010100C8 040012345678");
        el("btnProductWrite").click();
        waitFor(() -> values().contains("0100 Beeper volume 03 (High)"));
        assertEquals("00C8", frs.state.current.get("0101"));
        assertEquals("03", frs.state.user.get("0100"), "current configuration copied to the user configuration");
        assertEquals("00000000", frs.state.current.get("0400"), "SECURE item refused without super user");
        // The input is cleared once the write completes.
        assertEquals("", ((InputElement) el("productChangedItems")).value());
    }

    @Test
    @Order(3)
    void savedFileHoldsTheScannersConfiguration() throws Exception {
        type("ccfConfigName", "CONF1");
        type("ccfCustomerName", "CUST");
        type("ccfProductName", "PROD");
        el("btnProductSave").click();
        File file = dir.resolve("conf1.txt").toFile();
        choose(file);
        // The message template's {0} is filled with the chosen path.
        assertEquals(LRes.getString("PRODUCT_PAGE_CCF_SAVED").replace("{0}", file.getPath()), message());
        // The file is read as ISO-8859-1, so each byte is one character.
        String ccf = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(ccf.startsWith("CF0X 0070\n"), ccf);
        assertTrue(ccf.contains("\nID CONFIG,CONF1,CUST,PROD,\nFC "), ccf);
        assertTrue(ccf.contains("\n# Master file: config_SIMFR200_201000007.xml\n"), ccf);
        assertTrue(ccf.contains("\n00010046B9 "), ccf);
        assertTrue(ccf.contains("\n0060434F4E46312020202020"), "config name padded to 10 characters");
        assertTrue(ccf.matches("(?s).*\n010003FC +# Beeper +: +High\n.*"), ccf);
        assertTrue(ccf.matches("(?s).*\n010100C836 +# Beeper +: +200\n.*"), "type 10 shown in decimal, untrimmed");
        assertTrue(ccf.contains("\n00010002FD\n7FFD0183 "), "active interface USB COM, saved to user");
        assertTrue(ccf.endsWith("#-------< END ULE SCRIPT >-------------------------------\n$\n"), ccf);
        // Saving switches the device's interface and then restores it, as the current value shows.
        assertEquals("0002", frs.state.current.get("0001"), "device back on its interface");
    }

    @Test
    @Order(4)
    void museoDeviceWrittenAndItsChangesSaved() throws Exception {
        clickDevice(hhs);
        waitFor(() -> values().contains("0101 Good read beep length (ms) 0064"));
        // 006 is shorter than the default 0064 and is still written as a change.
        type("productChangedItems", "010001,0101006");
        el("btnProductWrite").click();
        waitFor(() -> values().contains("0100 Beeper volume 01 (Low)"));
        assertTrue(values().contains("0101 Good read beep length (ms) 006 0200"), values());
        assertEquals("006", hhs.state.user.get("0101"));
        el("btnProductSave").click();
        File file = dir.resolve("oem.txt").toFile();
        choose(file);
        // The confirmation is answered and its text is not checked here.
        message();
        String ccf = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(ccf.startsWith(";START OF HEADER\n"), ccf);
        assertTrue(ccf.contains("\n$C010001  ;\tBeeper volume: Low\n"), ccf);
        assertTrue(ccf.contains("\n$C0101006"), "a value that is the start of its default is still a change");
        assertTrue(ccf.endsWith("\n$As                 ; Commit Interface Class to user\n;\n;------< End >-----------------------"));
        assertEquals("006", hhs.state.current.get("0101"), "changes restored on the device");
    }

    @Test
    @Order(5)
    void aReadEndingAfterTheUserMovedOnLeavesThePanelToTheSelectedDevice() {
        // Clicking the FRS device and then the handheld one right away lets the FRS read finish
        // after the selection has moved on.
        clickDevice(frs);
        clickDevice(hhs);
        waitFor(() -> values().contains("0101 Good read beep length (ms) 006 "));
        // An empty info panel shows that the late FRS read did not overwrite the selected device's
        // panel.
        assertEquals("", el("productInfo").innerText(), "no lines of the FRS device");
    }

    @Test
    @Order(6)
    void closingTabsGivesTheDevicesBack() {
        // Each tab is closed by its close button, and the test waits until its device manager
        // leaves the global list.
        for (String port : new String[] {"127.0.0.2:" + hhs.getPort(), "127.0.0.1:" + frs.getPort()}) {
            DeviceManager dm = home.mProductTabMap.get("#/configuration/product/" + port);
            el("prod-tabs").findElementsByClassName("nav-item").stream()
                    .filter(i -> i.findElementByTagName("a").get().attributeValue("href").endsWith(port))
                    .findFirst().get().findElementByClassName("close").get().click();
            waitFor(() -> !DeviceManagerList.get().getDeviceManagerList().contains(dm));
        }
        assertTrue(home.mProductTabMap.isEmpty());
        assertTrue(el("prod-tabs").findElementsByClassName("nav-item").isEmpty());
        assertFalse(home.beingProductPage);
        assertTrue(el("product-panel").hasAttribute("hidden"));
    }

    @Test
    @Order(7)
    void addedProductAppearsInProductsUserJson() throws Exception {
        File data = new File(AppDataProps.get().getAppDataPath(), "datalogic-aladdin/assets/data");
        File users = new File(data, "productsUser.json");
        // The original productsUser.json is kept so the finally block can restore it, or delete it
        // if it did not exist.
        String before = users.exists() ? Files.readString(users.toPath()) : null;
        File product = new File(data, "ConfigRepository/NEWPROD_100000001");
        try {
            File xml = dir.resolve("NEWPROD_100000001.xml").toFile();
            // The file name is model_release, which the page accepts and copies into
            // ConfigRepository.
            Files.writeString(xml.toPath(), "<configuration model=\"NEWPROD\" release=\"100000001\"/>");
            el("btnAddProduct").click();
            choose(xml);
            assertEquals(LRes.getString("HOME_PAGE_PRODUCT_ADDED").replace("{0}", "NEWPROD_100000001"), message());
            assertTrue(Files.readString(users.toPath()).contains("\"NEWPROD_100000001\""));
            assertTrue(new File(product, "config_NEWPROD_100000001.xml").isFile());

            // A name without a release part must be refused with the illegal name message.
            File bad = dir.resolve("NEWPROD.xml").toFile();
            Files.writeString(bad.toPath(), "<configuration/>");
            el("btnAddProduct").click();
            choose(bad);
            assertEquals(LRes.getString("ILLEGAL_XML_FILE_NAME"), message());
        } finally {
            // listFiles gives null when the folder is missing. The folder's files are deleted
            // before the folder itself.
            for (File f : product.listFiles() == null ? new File[0] : product.listFiles()) {
                f.delete();
            }
            product.delete();
            if (before == null) {
                users.delete();
            } else {
                Files.writeString(users.toPath(), before);
            }
        }
    }
}
