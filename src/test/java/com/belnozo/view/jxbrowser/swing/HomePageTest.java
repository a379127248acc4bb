package com.belnozo.view.jxbrowser.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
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

    static HomePage home;

    @BeforeAll
    static void start() {
        // a first run: no settings yet
        new File(AppDataProps.get().getAppDataPath() + File.separator + "config.properties").delete();
        // the updater has its own test against the update server
        ConfigProps.get().setAutomaticUpdates("false");
        ConfigProps.get().setPrimaryZoomLevel("100");
        FrontEndLanguage lang = new FrontEndLanguage("English", "en", "us", true);
        ChromiumEngine.getInstance().start(false, lang);
        home = new HomePage(new Localization(lang));
        home.openPage();
        waitFor(() -> home.mJxDocElement != null);
    }

    @AfterAll
    static void close() {
        if (ChromiumEngine.getInstance().isRunning()) {
            ChromiumEngine.getInstance().shutdown();
        }
    }

    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10);
    }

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

    @Test
    @Order(1)
    void pagesZoomDrawsTheNextPageOpened() {
        home.mJxDocElement.findElementById("btnPagesZoomIn").get().click();
        home.mJxDocElement.findElementById("btnPagesZoomIn").get().click();
        home.mJxDocElement.findElementById("btnPagesZoomOut").get().click();
        home.mJxDocElement.findElementById("btnSecureUserLevels").get().click();
        waitFor(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")) != null);
        assertEquals("110%", ChromiumEngine.getInstance().getSecondaryZoomPercent(), "the page's own browser");
        assertEquals("110%", home.mJxDocElement.findElementById("pagesZoomPercent").get().textContent());
        SwingUtilities.invokeLater(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")).doClick());
        waitFor(() -> findButton(LRes.getString("HOME_PAGE_CLOSE")) == null);
    }

    @Test
    @Order(2)
    void secureUserLevelsOkLeavesSecureModeOff() {
        home.mJxDocElement.findElementById("btnSecureUserLevels").get().click();
        waitFor(() -> findButton(LRes.getString("OK_LABEL")) != null);
        // the computer token cannot be read on this machine: the page takes the code's failure path
        SwingUtilities.invokeLater(() -> findButton(LRes.getString("OK_LABEL")).doClick());
        waitFor(() -> findButton(LRes.getString("OK_LABEL")) == null);
        assertFalse(ConfigProps.get().getSecureUser());
        assertFalse(ChromiumEngine.getInstance().IsSecureMode());
    }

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

    @Test
    @Order(3)
    void homePageLoadsLocalizedAndCloseSavesSettings() throws Exception {
        assertEquals(LRes.getString("HOME_PAGE_DETECTED_DEVICES"),
                home.mJxDocElement.findElementById("titleDetectedDevices").get().textContent());
        home.mJxDocElement.findElementById("btnZoomIn").get().click();
        waitFor(() -> "110%".equals(ChromiumEngine.getInstance().getPrimaryZoomPercent()));

        CountDownLatch closed = new CountDownLatch(1);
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
        assertEquals("110", saved.getProperty("PrimaryZoomLevel"));
        assertEquals("110", saved.getProperty("SecondaryZoomLevel"));
    }
}
