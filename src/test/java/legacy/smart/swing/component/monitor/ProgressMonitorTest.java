/*
 * Checks the modal progress monitors that ProgressUtil creates. stopMonitor does not mark a
 * monitor stopped and accepts null and repeated calls, while the dialog's stop button does mark it
 * stopped. The second test needs a display. It polls the showing windows on the Swing thread until
 * a JDialog with a button appears, clicks it there, and requires that creating the monitor
 * returned within a second.
 */
package legacy.smart.swing.component.monitor;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ProgressMonitorTest {

    @Test
    void closingIsNotStoppingAndStopMonitorToleratesNullAndRepeats() {
        JmProgressMonitor m = ProgressUtil.createModalProgressMonitor(null, true, false);
        m.setCurrent("working");
        // Two calls on the same monitor and one on null must all return without throwing.
        ProgressUtil.stopMonitor(m);
        ProgressUtil.stopMonitor(m);
        ProgressUtil.stopMonitor(null);
        // stopMonitor leaves the stopped flag unset; only the stop button sets it.
        assertFalse(m.isStopped());
    }

    @Test
    void stopButtonStopsWithoutBlockingTheCreator() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        long t0 = System.currentTimeMillis();
        // Only creation is timed, so a call that waited for the modal dialog to close would break
        // the one-second bound.
        JmProgressMonitor m = ProgressUtil.createModalProgressMonitor(null, 10, false, 0, true, false);
        assertTrue(System.currentTimeMillis() - t0 < 1000, "creating a monitor must not wait for its dialog");
        // The monitor just created is also recorded as the last one.
        assertSame(m, ProgressUtil.getLastMonitor());
        m.setCurrent("block 3", 3);
        AtomicReference<JButton> stop = new AtomicReference<>();
        // Polls up to 100 × 50 ms = 5 s, searching the showing dialogs on the Swing thread each
        // round. A later showing dialog overwrites an earlier hit.
        for (int i = 0; i < 100 && stop.get() == null; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        stop.set(find(w));
                    }
                }
            });
        }
        assertNotNull(stop.get(), "the monitor dialog shows a stop button");
        assertFalse(m.isStopped());
        // The click runs on the Swing thread, and isStopped reads true as soon as invokeAndWait
        // returns.
        SwingUtilities.invokeAndWait(() -> stop.get().doClick());
        assertTrue(m.isStopped());
        // Calling stopMonitor after the stop leaves the flag set.
        ProgressUtil.stopMonitor(m);
        assertTrue(m.isStopped());
    }

    /**
     * Depth-first search that checks a component before its children and returns the first
     * JButton, or null if there is none.
     */
    private static JButton find(Component c) {
        if (c instanceof JButton) {
            return (JButton) c;
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                JButton b = find(k);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
