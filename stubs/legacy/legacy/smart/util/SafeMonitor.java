// Stands in for the maker's shared library (legacy.smart): a monitor that may be used when none was given.
package legacy.smart.util;

/** Wraps a monitor so that a null monitor or a failing one never breaks the task it reports on. */
public class SafeMonitor implements ProgressMonitorInterface {

    private final ProgressMonitorInterface m;

    private SafeMonitor(ProgressMonitorInterface m) {
        this.m = m;
    }

    public static ProgressMonitorInterface getSafeMonitor(ProgressMonitorInterface m) {
        return m instanceof SafeMonitor ? m : new SafeMonitor(m);
    }

    @Override
    public void setCurrent(String status, int current) {
        try {
            if (m != null) m.setCurrent(status, current);
        } catch (RuntimeException e) {
            // reporting must not stop the task
        }
    }

    @Override
    public void setCurrent(String status) {
        try {
            if (m != null) m.setCurrent(status);
        } catch (RuntimeException e) {
            // reporting must not stop the task
        }
    }

    @Override
    public boolean isStopped() {
        return m != null && m.isStopped();
    }

    @Override
    public boolean isConsole() {
        return m != null && m.isConsole();
    }
}
