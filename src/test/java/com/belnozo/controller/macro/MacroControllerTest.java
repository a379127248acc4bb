/*
 * Drives macro execution end to end: the home page's macro button opens the macro dialog, a macro
 * file written to the temporary directory is loaded through its file chooser, and each step's
 * firmware page upgrades the simulated scanner over Ethernet. A single Chromium engine and
 * HomePage are started once for the class and shared by both tests. The helpers poll every 100 ms
 * for showing Swing dialogs and for elements of the secondary browsers. Every Swing action goes
 * through the event thread, and each wait fails the test with an AssertionError once its time runs
 * out.
 */
package com.belnozo.controller.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.firmware.FwSamples;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;
import com.belnozo.view.jxbrowser.swing.FirmwareUpgradePage;
import com.belnozo.view.jxbrowser.swing.HomePage;
import com.belnozo.view.jxbrowser.swing.MacroExecutionPage;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simdevice.SimScanner;

/** Macros from the home page's button through MacroController against the simulated scanner. */
class MacroControllerTest {

    /**
     * Shared by both tests; it holds the macro files and the firmware files that FwSamples builds.
     */
    @TempDir
    static File dir;
    static HomePage home;

    @BeforeAll
    static void start() throws Exception {
        ConfigProps.get().setAutomaticUpdates("false"); // the updater has its own test
        FrontEndLanguage lang = new FrontEndLanguage("English", "en", "us", true);
        // The engine must be running before HomePage is built, and the page's document loads
        // asynchronously, so the last step waits for its document element.
        ChromiumEngine.getInstance().start(false, lang);
        home = new HomePage(new Localization(lang));
        home.openPage();
        poll(() -> home.mJxDocElement);
    }

    @AfterAll
    static void stop() {
        ChromiumEngine.getInstance().shutdown();
    }

    /** Polls up to 30 s for a non-null result. */
    static <T> T poll(Supplier<T> get) throws Exception {
        // Returns on the first non-null result without sleeping; otherwise 300 tries at 100 ms
        // apart.
        for (int i = 0; i < 300; i++) {
            T t = get.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** The first non-null result over the showing dialogs, polled. */
    static <T> T dialogs(Function<JDialog, T> find) throws Exception {
        return poll(() -> {
            // Only visible JDialogs count; when several match, the first one in Window.getWindows
            // order wins.
            for (Window w : Window.getWindows()) {
                T t = w instanceof JDialog && w.isShowing() ? find.apply((JDialog) w) : null;
                if (t != null) {
                    return t;
                }
            }
            return null;
        });
    }

    /**
     * Depth-first over the component tree; a null text matches any component of the type, and a
     * non-null text needs a type castable to AbstractButton.
     */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) {
                return type.cast(k);
            }
            T t = k instanceof Container ? find((Container) k, type, text) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Answers the message dialog that shows up and returns its message. */
    static String answer() throws Exception {
        JOptionPane op = dialogs(d -> find(d, JOptionPane.class, null));
        // Setting the option pane's value on the event thread closes its dialog, releasing the
        // code that is waiting on it.
        SwingUtilities.invokeAndWait(() -> op.setValue(JOptionPane.OK_OPTION));
        return String.valueOf(op.getMessage());
    }

    /** Picks the file in the file chooser that shows up. */
    static void choose(File file) throws Exception {
        JFileChooser fc = dialogs(d -> find(d, JFileChooser.class, null));
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
    }

    /** The element of the page in the dialog with this title, once that dialog shows and the element is enabled. */
    static Element element(String title, Class<?> page, String id) throws Exception {
        // Waits for the titled dialog first, then for the page's browser, which is looked up by
        // the page class name; a disabled element is treated as not yet there.
        dialogs(d -> title.equals(d.getTitle()) ? d : null);
        return poll(() -> ChromiumEngine.getInstance().getSecondaryBrowser(page.getName()).mainFrame()
                .flatMap(f -> f.document()).flatMap(d -> d.documentElement()).flatMap(d -> d.findElementById(id))
                .filter(e -> !e.hasAttribute("disabled")).orElse(null));
    }

    /** Clicks the button once it is enabled. */
    static void click(String text) throws Exception {
        AbstractButton b = dialogs(d -> {
            AbstractButton k = find(d, AbstractButton.class, text);
            return k != null && k.isEnabled() ? k : null;
        });
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** Opens the macro page from the home page and loads the macro file; returns the steps the page lists. */
    static Element loadMacro(String text) throws Exception {
        // The file name comes from the text's hash, so equal texts share one file, and a negative
        // hash gives a name such as "m-123.macro".
        File macro = new File(dir, "m" + text.hashCode() + ".macro");
        Files.writeString(macro.toPath(), text);
        home.mJxDocElement.findElementById("btnMacro").get().click();
        element(ARes.getApplicationName(), MacroExecutionPage.class, "btnMacroLoadFile").click();
        choose(macro);
        Element steps = element(ARes.getApplicationName(), MacroExecutionPage.class, "listMacroSteps");
        InputElement name = (InputElement) element(ARes.getApplicationName(), MacroExecutionPage.class, "inputMacroFile");
        // The file name appearing in the input marks the end of the load; only then is the
        // remembered macro path checked.
        poll(() -> macro.getName().equals(name.value()) ? name : null);
        assertEquals(macro.getAbsolutePath(), ConfigProps.get().getLastMacroFile());
        return steps;
    }

    /** One firmware step: the page for it loads the file and upgrades over Ethernet. */
    static void step(String title, File dfw, int port) throws Exception {
        element(title, FirmwareUpgradePage.class, "btnFWULoadDFWFile").click();
        choose(dfw);
        InputElement file = (InputElement) element(title, FirmwareUpgradePage.class, "inputFWULoadDFWFile");
        poll(() -> dfw.getName().equals(file.value()) ? file : null);
        ((InputElement) element(title, FirmwareUpgradePage.class, "inputFWUHost")).value("127.0.0.1:" + port);
        element(title, FirmwareUpgradePage.class, "btnFWUUpgradeViaEthernet").click();
    }

    static String title(int step) {
        // Both macros in this class have two steps, so step 1 gives the title message with 1 and 2
        // as its arguments.
        return MessageFormat.format(LRes.getString("MACRO_CONTROLLER_EXECUTION_MSG"), step, 2);
    }

    @Test
    void twoStepsRunInOrderThenACancelledStepAborts() throws Exception {
        // Port 0 lets the simulator take a free port, which getPort then reports.
        SimScanner sim = new SimScanner(new String[] {"hhs", "--port", "0"});
        try {
            // Blank and comment lines are skipped, and the second line's spaces and case are
            // dropped: the page is expected to list two steps, the second as APP,BOOT.
            Element steps = loadMacro("# firmware steps\nAPP;APP\n app , boot ;\n");
            poll(() -> steps.findElementsByTagName("li").size() == 2 ? steps : null);
            assertTrue(steps.innerText().contains(MessageFormat.format(LRes.getString("MACRO_PAGE_STEP"), 2, "APP,BOOT", "-")));
            click(LRes.getString("MACRO_PAGE_RUN"));

            step(title(1), FwSamples.dfw(dir, "1D-1.0", "0x5A02", "101000061", true), sim.getPort());
            // After the first step, the application release changes but the boot release keeps its
            // start value.
            poll(() -> "101000061".equals(sim.state.release) ? sim : null);
            assertEquals("B101000003", sim.state.bootRelease);
            step(title(2), FwSamples.dfw(dir, "1D-1.0", "0x5A02", "101000062", true), sim.getPort());
            // The OK message appears only after the last step, so answering it also waits for the
            // second upgrade to end.
            assertEquals(LRes.getString("MACRO_CONTROLLER_OK_MSG"), answer());
            assertEquals("101000062", sim.state.release);
            assertEquals("1.0.1", sim.state.bootRelease);

            // A new macro is loaded in the same dialog; its step is fed an S37 file, which the
            // executor refuses.
            loadMacro("APP;APP\nAPP;APP\n");
            click(LRes.getString("MACRO_PAGE_RUN"));
            element(title(1), FirmwareUpgradePage.class, "btnFWULoadDFWFile").click();
            choose(FwSamples.s37(dir, "0x5A02", "101000063"));
            String refused = answer();
            assertTrue(refused.startsWith("Macro executor has not yet supported the protocol"), refused);
            // Closing a step's page aborts the whole macro, and the device keeps the release from
            // the earlier run.
            element(title(1), FirmwareUpgradePage.class, "btnFWUClose").click();
            assertEquals(LRes.getString("MACRO_CONTROLLER_ABORT_MSG"), answer());
            assertEquals("101000062", sim.state.release);
        } finally {
            sim.close();
        }
    }

    @Test
    void badMacroFileIsRefused() throws Exception {
        Element steps = loadMacro("APP;APP\nAPP,FLASH;\n");
        String refused = answer();
        assertTrue(refused.contains(MessageFormat.format(LRes.getString("MACRO_FILE_BAD_LINE"), 2, "APP,FLASH;")), refused);
        assertTrue(steps.findElementsByTagName("li").isEmpty());
        AbstractButton run = dialogs(d -> find(d, AbstractButton.class, LRes.getString("MACRO_PAGE_RUN")));
        assertFalse(run.isEnabled());

        // A file with only a comment line has no steps, which gives its own message and leaves Run
        // disabled.
        File empty = new File(dir, "empty.macro");
        Files.writeString(empty.toPath(), "# no steps\n");
        element(ARes.getApplicationName(), MacroExecutionPage.class, "btnMacroLoadFile").click();
        choose(empty);
        assertTrue(answer().endsWith(LRes.getString("MACRO_FILE_NO_STEPS")));
        assertFalse(run.isEnabled());
        click(LRes.getString("MACRO_PAGE_CANCEL"));
        // Cancel closes the macro dialog; waiting until Run stops showing leaves the home page
        // free for any test that runs after this one.
        poll(() -> run.isShowing() ? null : run);
    }
}
