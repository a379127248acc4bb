// Stands in for the maker's shared library (legacy.smart): an output stream that logs.
package legacy.smart.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Logs each completed line written to it as one event at the given priority. It never writes to the
 * console itself: System.out and System.err may point at it, so output produced while logging is dropped.
 */
public class LOS extends OutputStream {

    private static final ThreadLocal<Boolean> LOGGING = new ThreadLocal<>();
    private final Category category;
    private final Priority priority;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LOS(Category category, Priority priority) {
        this.category = category;
        this.priority = priority;
    }

    @Override
    public synchronized void write(int b) {
        if (LOGGING.get() != null) {
            return;
        }
        if (b == '\n') {
            emit();
        } else {
            line.write(b);
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        // a copy: a PrintStream reuses b when the logger writes back into it while a line is logged
        for (byte x : Arrays.copyOfRange(b, off, off + len)) {
            write(x);
        }
    }

    /** Logs a pending partial line. */
    @Override
    public synchronized void close() {
        emit();
    }

    private void emit() {
        String s = line.toString();
        line.reset();
        if (s.endsWith("\r")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.isEmpty()) {
            return;
        }
        LOGGING.set(Boolean.TRUE);
        try {
            category.log(priority, s);
        } finally {
            LOGGING.remove();
        }
    }
}
