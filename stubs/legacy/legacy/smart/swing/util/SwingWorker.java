// Stands in for the maker's shared library (legacy.smart): the classic Swing worker helper.
package legacy.smart.swing.util;

import javax.swing.SwingUtilities;

/** Runs construct() on its own thread after start(), then finished() on the EDT. */
public abstract class SwingWorker {

    private volatile Object value;
    private Thread thread;

    /** The work, run on the worker thread; its result is what get() returns. */
    public abstract Object construct();

    /** Runs on the EDT after construct() returned. */
    public void finished() {
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(() -> {
            try {
                value = construct();
            } finally {
                SwingUtilities.invokeLater(this::finished);
            }
        }, "SwingWorker");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void interrupt() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** Waits for construct() to end and returns its result (null if interrupted while waiting). */
    public Object get() {
        Thread t;
        synchronized (this) {
            t = thread;
        }
        try {
            if (t != null) {
                t.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return value;
    }
}
