// Stands in for the maker's shared library (legacy.smart): the start-up splash window.
package legacy.smart.swing;

import java.awt.GraphicsEnvironment;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/** One splash window at a time, shown and disposed on the EDT; the callers never wait for it. */
public class SplashWindow {

    private static JWindow window;

    public static void splash(Image image) {
        if (image == null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            if (window != null) {
                window.dispose();
            }
            window = new JWindow();
            window.getContentPane().add(new JLabel(new ImageIcon(image)));
            window.pack();
            window.setLocationRelativeTo(null);
            window.setVisible(true);
        });
    }

    public static void disposeSplash() {
        SwingUtilities.invokeLater(() -> {
            if (window != null) {
                window.dispose();
                window = null;
            }
        });
    }
}
