// Stands in for the maker's shared library (legacy.smart): creation and closing of progress monitors.
package legacy.smart.swing.component.monitor;

import java.awt.Component;

/**
 * Creates modal progress monitors without blocking the caller. One monitor is shown at a time: a new one
 * closes the previous (last) one.
 */
public class ProgressUtil {

    private static JmProgressMonitor last;

    public static JmProgressMonitor createModalProgressMonitor() {
        return createModalProgressMonitor(null);
    }

    public static JmProgressMonitor createModalProgressMonitor(Component owner) {
        return createModalProgressMonitor(owner, true, false);
    }

    /** A monitor without steps (status text and a running bar). */
    public static JmProgressMonitor createModalProgressMonitor(Component owner, boolean indeterminate, boolean console) {
        return createModalProgressMonitor(owner, 0, indeterminate, 0, false, console);
    }

    /**
     * A monitor of total steps, shown after millisToPopup ms. The bar shows the values given to
     * setCurrent(String, int); until one arrives it runs indeterminate, so the two flags the callers pass
     * in between change nothing here.
     */
    public static synchronized JmProgressMonitor createModalProgressMonitor(Component owner, int total, boolean indeterminate,
            int millisToPopup, boolean steps, boolean console) {
        if (last != null) {
            last.stop();
        }
        last = new JmProgressMonitor(owner, total, millisToPopup, console);
        return last;
    }

    /** Closes the monitor; null and repeated calls are accepted. */
    public static void stopMonitor(JmProgressMonitor monitor) {
        if (monitor != null) {
            monitor.stop();
        }
    }

    public static synchronized JmProgressMonitor getLastMonitor() {
        return last;
    }
}
