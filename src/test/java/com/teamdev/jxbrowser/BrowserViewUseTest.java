/*
 * Drives a loaded form page through the controls of the Swing view and checks that the DOM and the
 * view agree afterwards. The page is loaded with DomSemanticsTest.load, and a click listener on
 * the Go button copies the input value and the selected option into the out div. The view is then
 * built on the Swing thread. The test types, selects and clicks on components found by walking the
 * view's tree, then waits on a latch for the listener. It then re-collects the components to check
 * labels and enabled state, with components waiting for pending Swing work each time.
 */
package com.teamdev.jxbrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A user fills in a small page through the view's controls; the page's listener reads the DOM back. */
class BrowserViewUseTest {
    /**
     * Two paragraphs are hidden in different ways, one by class and one by inline style, and one
     * button is disabled. The final assertions check that neither hidden text shows up as a label
     * and that the disabled button maps to a disabled Swing button.
     */
    private static final String PAGE = "<html><body><h1>Form</h1><p>Name <input type='text' id='name'></p>"
            + "<select id='baud'><option>9600</option><option>115200</option></select>"
            + "<button id='go'>Go</button><button id='off' disabled>Off</button>"
            + "<p class='d-none'>secret one</p><p style='display: none'>secret two</p><div id='out'></div></body></html>";

    @Test
    void typeChooseAndClickThroughTheView(@TempDir Path dir) throws Exception {
        Engine engine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED).build());
        Browser browser = engine.newBrowser();
        Document doc = DomSemanticsTest.load(browser, dir, PAGE);
        Element root = doc.documentElement().orElseThrow();
        // The listener counts down only after writing the out div, so a successful await means the
        // text is already in place when it is compared.
        CountDownLatch clicked = new CountDownLatch(1);
        // Starts true so the off-thread assertion can pass only if the listener itself recorded
        // false.
        AtomicBoolean onEdt = new AtomicBoolean(true);
        root.findElementById("go").orElseThrow().addEventListener(EventType.CLICK, e -> {
            onEdt.set(SwingUtilities.isEventDispatchThread());
            // The selection is read from the DOM options, not from the combo box, so the result
            // proves that the Swing choice reached the page.
            String baud = ((SelectElement) root.findElementById("baud").orElseThrow()).options().stream()
                    .filter(o -> o.isSelected()).findFirst().orElseThrow().textContent();
            String name = ((InputElement) root.findElementById("name").orElseThrow()).value();
            // Writes name@baud: typing scanner and choosing index 1 gives scanner@115200.
            root.findElementById("out").orElseThrow().textContent(name + "@" + baud);
            clicked.countDown();
        }, false);
        // A one-element array lets the lambda run on the Swing thread assign the view, since a
        // lambda can only capture effectively final locals.
        BrowserView[] view = new BrowserView[1];
        SwingUtilities.invokeAndWait(() -> view[0] = BrowserView.newInstance(browser));
        List<Component> shown = components(view[0]);

        // All three user actions run in one Swing task. The listener runs later on another thread,
        // which is why the result is awaited through the latch rather than asserted right away.
        SwingUtilities.invokeAndWait(() -> {
            find(shown, JTextField.class, null).setText("scanner");
            find(shown, JComboBox.class, null).setSelectedIndex(1);
            find(shown, AbstractButton.class, "Go").doClick();
        });
        assertTrue(clicked.await(10, TimeUnit.SECONDS));
        assertFalse(onEdt.get(), "listeners run off the Swing thread");
        assertEquals("scanner@115200", root.findElementById("out").orElseThrow().textContent());

        // Collected anew, after waiting again, so the label checks see the view as it stands after
        // the listener changed the DOM.
        List<Component> after = components(view[0]);
        assertTrue(labels(after).contains("scanner@115200"), "the view shows the changed DOM");
        assertFalse(labels(after).stream().anyMatch(t -> t.startsWith("secret")), "hidden elements are left out");
        assertFalse(find(after, AbstractButton.class, "Off").isEnabled());
        engine.close();
    }

    /** The view's components once the pending redraws are done. */
    private static List<Component> components(Container view) throws Exception {
        List<Component> all = new ArrayList<>();
        // Three rounds of a 100 ms sleep followed by an empty invokeAndWait let queued Swing work
        // run. The count and delay are fixed rather than tied to any completion signal.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        // The tree is walked on the Swing thread so it cannot race with changes to the components.
        SwingUtilities.invokeAndWait(() -> collect(view, all));
        return all;
    }

    /**
     * Pre-order, depth-first walk in which each child is added before its own descendants, so find
     * returns the first match in that order.
     */
    private static void collect(Container c, List<Component> out) {
        for (Component child : c.getComponents()) {
            out.add(child);
            if (child instanceof Container k) {
                collect(k, out);
            }
        }
    }

    /**
     * Returns the first component of the given type. When text is non-null the component is cast
     * to AbstractButton, so text may only be passed with a button type. No match throws
     * NoSuchElementException from orElseThrow.
     */
    private static <T> T find(List<Component> all, Class<T> type, String text) {
        return all.stream().filter(type::isInstance).map(type::cast)
                .filter(c -> text == null || ((AbstractButton) c).getText().equals(text)).findFirst().orElseThrow();
    }

    /**
     * Texts of every JLabel in walk order, which is what the view displays as text.
     */
    private static List<String> labels(List<Component> all) {
        return all.stream().filter(JLabel.class::isInstance).map(c -> ((JLabel) c).getText()).toList();
    }
}
