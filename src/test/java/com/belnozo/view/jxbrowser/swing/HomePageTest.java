/*
 * Drives the home page end to end in a started browser engine, using clicks on its DOM and on the
 * Swing dialogs that the pages it opens show. The setup in start gives a first run: it deletes the
 * settings file, turns automatic updates off, sets the primary zoom to 100, starts the engine,
 * opens the page and polls until its document is ready. The tests share the static home page and
 * the running engine, and they build on each other: the pages' zoom set in the first test is read
 * back from the saved file in the last one. The last test closes the home page and so shuts the
 * engine down. Dialogs and message boxes are found by walking AWT windows, and waitFor polling
 * bridges the browser's asynchronous event thread.
 */
package com.belnozo.view.jxbrowser.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.util.LRes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J1 and J13 through the program's own joining: engine start, home page, close. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class HomePageTest {

    /**
     * Set once in start and never reassigned, so each test sees the page as earlier tests left it.
     */
    static HomePage home;

    @BeforeAll
    static void start() {
        // a first run: no settings yet
        new File(AppDataProps.get().getAppDataPath() + File.separator + "config.properties").delete();
        // the updater has its own test against the update server
        ConfigProps.get().setAutomaticUpdates("false");
        // With the zoom at 100, one zoom-in step in the last test yields the 110 it asserts, so a
        // step is 10 points.
        ConfigProps.get().setPrimaryZoomLevel("100");
        FrontEndLanguage lang = new FrontEndLanguage("English", "en", "us", true);
        ChromiumEngine.getInstance().start(false, lang);
        home = new HomePage(new Localization(lang));
        home.openPage();
        // openPage returns before the document is ready, and every DOM lookup below would fail on
        // a null mJxDocElement without this wait.
        waitFor(() -> home.mJxDocElement != null);
    }

    @AfterAll
    static void close() {
        // The last test already shuts the engine down from its close listener, so this guard
        // avoids a second shutdown.
        if (ChromiumEngine.getInstance().isRunning()) {
            ChromiumEngine.getInstance().shutdown();
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Ten seconds is the default deadline for every wait in this class.
        waitFor(condition, 10);
    }

    /**
     * The deadline is fixed at the start: with 15 seconds it lies 15000 ms ahead. The condition is
     * tested before the deadline, so a condition that already holds returns at once, even with
     * zero seconds. An interrupt becomes an unchecked exception and fails the test instead of
     * being swallowed.
     */
    static void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Two zoom-ins and one zoom-out make one net step, and the page opened next must show it,
     * giving 110% in that page's own browser and in the home page's label.
     */
    @Test
    @Order(1)
    void pagesZoomDrawsTheNextPageOpened() {
        // The terminal's browser is fetched before anything else so that it stays open through the
        // sequence and is closed only once the secure page is showing.
        Browser terminal = ChromiumEngine.getInstance().getSecondaryBrowser(ExpandableTerminalPage.class.getName()); // left open
        openAndCloseFirmwareUpgrade();
        home.mJxDocElement.findElementById("btnPagesZoomIn").get().click();
        home.mJxDocElement.findElementById("btnPagesZoomIn").get().click();
        home.mJxDocElement.findElementById("btnPagesZoomOut").get().click();
        home.mJxDocElement.findElementById("btnSecureUserLevels").get().click();
        // The close button appears only once the opened page's dialog shows, so this wait marks
        // the page as open.
        waitFor(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")) != null);
        terminal.close(); // the terminal's browser closing later leaves the open page's browser
        assertEquals("110%", ChromiumEngine.getInstance().getSecondaryZoomPercent(), "the page's own browser");
        assertEquals("110%", home.mJxDocElement.findElementById("pagesZoomPercent").get().textContent());
        // Swing components are touched only on the event thread. The test thread then polls until
        // the dialog has gone, so the next test starts with no page open.
        SwingUtilities.invokeLater(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")).doClick());
        waitFor(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")) == null);
    }

    /** The firmware upgrade page closes the pages' browser as it closes. */
    static void openAndCloseFirmwareUpgrade() {
        // This opens the page, waits for its dialog, closes it and waits until it has gone, so
        // callers continue with no page showing.
        home.mJxDocElement.findElementById("btnFirmwareUpgrade").get().click();
        waitFor(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")) != null);
        SwingUtilities.invokeLater(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")).doClick());
        waitFor(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")) == null);
    }

    /**
     * A key that does not match this machine's token is refused with the validation message. It is
     * still stored, the secure user flag and secure mode stay off, and reopening the page shows
     * the stored key.
     */
    @Test
    @Order(2)
    void secureUserLevelsRefusesAWrongKeyStoresItAndLeavesSecureModeOff() throws Exception {
        String key = "0123456789ABCDEF";
        Element page = openSecureUserLevels();
        // this machine's token: the volume serial's eight characters in hex, from the command processor's stand-in
        assertTrue(((InputElement) page.findElementById("inputComputerToken").get()).value().matches("[0-9A-F]{16}"));
        ((InputElement) page.findElementById("inputSecurityKey").get()).value(key);
        ((InputElement) page.findElementById("inputSecureUser").get()).check();
        // If the OK handler shows a modal message box, doClick on the event thread returns only
        // after that box is answered. The latch shows that the handler has finished once
        // answerMessage, polled from the test thread, closes the box.
        CountDownLatch ok = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            findButton(LRes.getString("OK_LABEL")).doClick();
            ok.countDown();
        });
        waitFor(() -> LRes.getString("HOME_PAGE_SECURE_USER_VALIDATION_FAIL").equals(answerMessage()));
        assertTrue(ok.await(10, TimeUnit.SECONDS));
        assertTrue(findButton(LRes.getString("HOME_PAGE_CLOSE")) != null, "the page stays open");
        assertEquals(key, ConfigProps.get().getSecurityKey());
        assertFalse(ConfigProps.get().getSecureUser());
        assertFalse(ChromiumEngine.getInstance().IsSecureMode());
        SwingUtilities.invokeLater(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")).doClick());
        waitFor(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")) == null);

        // The second opening checks that the form is filled from the stored setting and not left
        // empty.
        page = openSecureUserLevels();
        assertEquals(key, ((InputElement) page.findElementById("inputSecurityKey").get()).value());
        SwingUtilities.invokeLater(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")).doClick());
        waitFor(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")) == null);
    }

    /** A page without a parent frame, opened again on the same object: the form is filled at each opening. */
    @Test
    @Order(2)
    void secureUserLevelsWithoutParentFillsTheFormAtEachOpening() throws Exception {
        SecureUserLevelsPage page = new SecureUserLevelsPage();
        for (int i = 0; i < 2; i++) {
            page.openPage(false);
            Browser browser = ChromiumEngine.getInstance().getSecondaryBrowser(SecureUserLevelsPage.class.getName());
            // Waiting on an empty task lets work already queued on the browser's event thread run
            // before the form is read.
            browser.eventThread().submit(() -> { }).get();
            waitFor(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")) != null);
            Element form = browser.mainFrame().get().document().get().documentElement().get();
            // A token on both openings shows that the second openPage on the same object fills the
            // form again.
            assertFalse(((InputElement) form.findElementById("inputComputerToken").get()).value().isEmpty(), "opening " + i);
            // invokeAndWait makes the close finish before the loop opens the page again.
            SwingUtilities.invokeAndWait(() -> page.closePage(1));
        }
    }

    /** Opens the page from the home page; gives its document once loaded and filled. */
    static Element openSecureUserLevels() throws Exception {
        home.mJxDocElement.findElementById("btnSecureUserLevels").get().click();
        // After the click has run, the secondary browser looked up below exists for this page.
        home.mJxBrowser.eventThread().submit(() -> { }).get(); // the click has run: the page is loading
        // Secondary browsers are looked up by the page's class name.
        Browser browser = ChromiumEngine.getInstance().getSecondaryBrowser(SecureUserLevelsPage.class.getName());
        browser.eventThread().submit(() -> { }).get();
        waitFor(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")) != null);
        return browser.mainFrame().get().document().get().documentElement().get();
    }

    /** The message of a message box showing, answered; null if none shows. */
    static String answerMessage() {
        // This looks only at showing JDialogs whose content pane starts with a JOptionPane.
        // Setting OK_OPTION answers the box as the user would. It returns null on each poll until
        // a box shows, so it can serve as a waitFor condition.
        for (Window w : Window.getWindows()) {
            java.awt.Container c = w instanceof JDialog && w.isShowing() ? ((JDialog) w).getContentPane() : null;
            if (c != null && c.getComponentCount() > 0 && c.getComponent(0) instanceof JOptionPane) {
                JOptionPane pane = (JOptionPane) c.getComponent(0);
                pane.setValue(JOptionPane.OK_OPTION);
                return String.valueOf(pane.getMessage());
            }
        }
        return null;
    }

    /**
     * This is a depth-first search through showing dialogs for the first button whose text matches
     * exactly. A null result is how waits detect that a dialog has closed.
     */
    static AbstractButton findButton(String text) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                AbstractButton b = find((JDialog) w, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Each child is tested as a button before being searched as a container, because buttons are
     * containers too.
     */
    static AbstractButton find(java.awt.Container c, String text) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof java.awt.Container) {
                AbstractButton b = find((java.awt.Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * This must run last, because it shuts the engine down. It checks a localized title, zooms the
     * home page in, and checks that closing writes both zoom levels to the settings file.
     */
    @Test
    @Order(3)
    void homePageLoadsLocalizedAndCloseSavesSettings() throws Exception {
        assertEquals(LRes.getString("HOME_PAGE_DETECTED_DEVICES"),
                home.mJxDocElement.findElementById("titleDetectedDevices").get().textContent());
        home.mJxDocElement.findElementById("btnZoomIn").get().click();
        waitFor(() -> "110%".equals(ChromiumEngine.getInstance().getPrimaryZoomPercent()));
        openAndCloseFirmwareUpgrade();

        CountDownLatch closed = new CountDownLatch(1);
        // The engine is shut down inside the listener, so close later finds it stopped. The latch
        // lets the test thread wait for the event.
        home.addPropertyChangeListener("HOME_PAGE_CLOSED", evt -> {
            ChromiumEngine.getInstance().shutdown();
            closed.countDown();
        });
        home.closePage();
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(AppDataProps.get().getAppDataPath() + File.separator + "config.properties")) {
            saved.load(in);
        }
        // PrimaryZoomLevel comes from the zoom-in in this test. SecondaryZoomLevel comes from the
        // pages' zoom set in the first test, so that value depends on test order.
        assertEquals("110", saved.getProperty("PrimaryZoomLevel"));
        assertEquals("110", saved.getProperty("SecondaryZoomLevel"));
    }
}
