// Stands in for the maker's shared library (legacy.smart): error dialogs.
package legacy.smart.swing.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

import legacy.smart.util.ARes;

/** Logs an error and shows its message in an error dialog (on the EDT; callers on other threads do not wait). */
public class JException {

    private static final Category log = Category.getInstance(JException.class.getName());

    public static void showException(Throwable t) {
        showException(null, t);
    }

    public static void showException(Component parent, Throwable t) {
        log.error(t.getMessage(), t);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        String msg = t.getMessage() != null && !t.getMessage().isEmpty() ? t.getMessage() : t.toString();
        Runnable show = () -> JOptionPane.showMessageDialog(parent, msg, ARes.getApplicationName(), JOptionPane.ERROR_MESSAGE);
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }
}
