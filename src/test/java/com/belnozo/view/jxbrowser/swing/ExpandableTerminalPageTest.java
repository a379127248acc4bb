/*
 * Opens the terminal page from the home page for a DeviceManager bound to an FRS SimScanner, then
 * checks the text the page appends to #terminalOutput for typed commands and custom buttons.
 * open() finds the simulator with Connection.searchDeviceFRS, selects its DeviceManager in
 * DeviceManagerList, clicks btnTerminal and waits for the page's three custom buttons, keeping the
 * page's root element in doc. Each check reads only the output appended after its own click, so
 * the tests share one terminal and its growing output whatever order they run in. close() clicks
 * the dialog's Close button and checks that the readDevice thread ended before it closes the
 * connection, the simulator and the engine.
 */
package com.belnozo.view.jxbrowser.swing;

import static com.belnozo.view.jxbrowser.swing.HomePageTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.util.LRes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import simdevice.SimScanner;

/** J9/J16: the terminal page against the simulated FRS scanner, opened from the home page for the selected device. */
public class ExpandableTerminalPageTest {

    static SimScanner sim;
    static DeviceManager dm;
    static Element doc;
    static HomePage home;

    @BeforeAll
    static void open() throws Exception {
        sim = new SimScanner(new String[] {"frs", "--port", "0"});
        // The first device found is used, so an empty search result fails here.
        List ids = Connection.searchDeviceFRS("ETHERNET:127.0.0.1:" + sim.getPort());
        dm = new DeviceManager((DeviceId) ids.get(0));
        DeviceManagerList.get().setDeviceManagerSelected(dm);
        ConfigProps.get().setAutomaticUpdates("false");
        FrontEndLanguage lang = new FrontEndLanguage("English", "en", "us", true);
        ChromiumEngine.getInstance().start(false, lang);
        home = new HomePage(new Localization(lang));
        home.openPage();
        waitFor(() -> home.mJxDocElement != null);
        home.mJxDocElement.findElementById("btnTerminal").get().click();
        // The assignment inside the lambda stores doc on the first poll that sees three custom
        // buttons, so doc is set once open() returns.
        waitFor(() -> shown().map(d -> (doc = d).findElementById("customButtons").get().children().size() == 3).orElse(false));
    }

    /** The page the terminal's browser shows. */
    static Optional<Element> shown() {
        return ChromiumEngine.getInstance().getSecondaryBrowser(ExpandableTerminalPage.class.getName())
                .mainFrame().flatMap(f -> f.document()).flatMap(d -> d.documentElement());
    }

    @AfterAll
    static void close() {
        // Close is looked up again at each step; it is null until the dialog shows and again after
        // it has closed, and only then is the reader thread checked.
        waitFor(() -> closeButton() != null);
        closeButton().doClick();
        waitFor(() -> closeButton() == null);
        assertFalse(readerAlive(), "the reader stops with the page");
        dm.getConnection().close();
        sim.close();
        ChromiumEngine.getInstance().shutdown();
    }

    /** Type a command, send it and wait until the output shows expected after it. */
    static String typed(String command, String expected) {
        ((InputElement) doc.findElementById("inputCommand").get()).value(command);
        return clicked(doc.findElementById("btnSend").get(), expected);
    }

    /**
     * Records the output length before the click, waits until expected appears in the text added
     * after it, and returns that added part, for example "> 024004\n< ...".
     */
    static String clicked(Element button, String expected) {
        int before = output().length();
        button.click();
        waitFor(() -> output().substring(before).contains(expected));
        return output().substring(before);
    }

    static String output() {
        return doc.findElementById("terminalOutput").get().textContent();
    }

    static Element customButton(String label) {
        for (Object b : doc.findElementById("customButtons").get().children()) {
            if (((Element) b).textContent().equals(label)) {
                return (Element) b;
            }
        }
        throw new AssertionError("no custom button " + label);
    }

    /**
     * Counts showing dialogs with the terminal title, which is how a second click is shown to open
     * no second window.
     */
    static long terminalDialogs() {
        return Stream.of(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog d
                && d.getTitle().equals(LRes.getString("TERMINAL_PAGE_TITLE"))).count();
    }

    static JButton closeButton() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof JDialog d && d.getTitle().equals(LRes.getString("TERMINAL_PAGE_TITLE"))) {
                return find(d.getContentPane());
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first JButton whose text is the localized Close label.
     */
    static JButton find(Container c) {
        for (Component k : c.getComponents()) {
            JButton b = (k instanceof JButton j && j.getText().equals(LRes.getString("HOME_PAGE_CLOSE"))) ? j
                    : (k instanceof Container ck) ? find(ck) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /**
     * The reader is detected as any live thread with a stack frame in a method named readDevice.
     */
    static boolean readerAlive() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().isAlive()
                && List.of(e.getValue()).stream().anyMatch(f -> f.getMethodName().equals("readDevice")));
    }

    @Test
    void typedCommandsAndCustomButtonsAnswered() {
        assertTrue(readerAlive(), "the reader starts with the page");
        assertTrue(typed("024004", "\"SIM FR200\"").startsWith("> 024004\n< "), "identification");
        // The echo after "> " has the typed spaces removed, and the reply follows on a "< " line.
        assertTrue(typed("0010 0001 0005", "< 06").startsWith("> 001000010005\n"), "item written: ACK");
        assertTrue(clicked(customButton(LRes.getString("ACT_TERMINAL_COMMAND_READ_INTERFACE")), "< 0005\n")
                .startsWith("> 00110001\n"), "read back by the custom button");
        ((InputElement) doc.findElementById("inputCommand").get()).value("0001");
        assertTrue(clicked(customButton(LRes.getString("ACT_TERMINAL_COMMAND_READ_TAG")), "< 0005\n")
                .startsWith("> 00110001\n"), "a button that takes the typed tag");
        assertTrue(typed("0131010002", "Configuration items written = ").contains("< 00020001"), "statistic named");
        // An empty command writes the localized empty-command message instead of sending anything.
        typed("", LRes.getString("TERMINAL_PAGE_EMPTY_COMMAND"));
        // After the erase button, the same statistic read as before reports zero.
        clicked(customButton(LRes.getString("ACT_TERMINAL_COMMAND_ERASE_EVENTS_AND_STATISTICS")), "< 06\n");
        assertTrue(typed("0131010002", "Configuration items written = 0\n").contains("< 0002000100000000"));
    }

    @Test
    void secondClickLeavesTheOpenTerminalAndItsOutput() throws Exception {
        typed("024004", "\"SIM FR200\"");
        home.mJxDocElement.findElementById("btnTerminal").get().click();
        // Waiting for an empty task on the browser's event thread lets the click's handling finish
        // before the next command is typed.
        home.mJxBrowser.eventThread().submit(() -> { }).get(); // the click handled
        typed("024002", "< ");
        assertTrue(shown().get().findElementById("terminalOutput").get().textContent().contains("> 024004\n"), "output kept");
        assertEquals(1, terminalDialogs());
    }

    @Test
    void restrictedCommandsRefusedAndNotSent() {
        // The simulator's command counter is compared before and after, to show that refused
        // commands never reached it.
        int commands = sim.state.stats.getOrDefault("commands", 0);
        String refused = LRes.getString("TERMINAL_PAGE_RESTRICTED_COMMAND");
        assertEquals("> 02400141\n" + refused + "\n", typed("024001 41", refused));
        // The command is upper-cased and its spaces removed before the check, so the lowercase
        // form is refused as well.
        assertEquals("> 00107FFB4601\n" + refused + "\n", typed("00107ffb4601", refused), "case and spaces do not matter");
        assertEquals(commands, (int) sim.state.stats.getOrDefault("commands", 0), "nothing reached the scanner");
        assertTrue(typed("024002", "< ").contains("> 024002\n< "), "a near command is sent");
    }
}
