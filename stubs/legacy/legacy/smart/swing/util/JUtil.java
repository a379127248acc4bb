// Stands in for the maker's shared library (legacy.smart): Swing helpers and the program's pictures.
package legacy.smart.swing.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class JUtil {

    /** Folder the image names are relative to; "../x.gif" names legacy/smart/swing/x.gif. */
    private static final String IMAGES = "legacy/smart/swing/images/";

    /** Plain placeholder picture for the splash window. */
    public static Image getSplashImage() {
        return blank(400, 240, new Color(0xE8EEF4));
    }

    /** Plain placeholder picture for the system tray. */
    public static Image getTrayIcon() {
        return blank(16, 16, new Color(0x2A6DB0));
    }

    private static Image blank(int w, int h, Color fill) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        return img;
    }

    /** A picture shipped on the class path, named relative to the images folder; null when absent. */
    public static URL getImageURL(String name) {
        String path = URI.create(IMAGES).resolve(name).normalize().getPath();
        return JUtil.class.getClassLoader().getResource(path);
    }

    /** The "reset your device" picture of the firmware upgrade. */
    public static URL getFirmware_Upgrade() {
        return getImageURL("../Firmware_Upgrade.gif");
    }

    /**
     * Lets the user choose an existing file whose extension is one of exts (any case), starting in startDir
     * (or the home folder). Returns null on cancel. Callable from any thread.
     */
    public static File getFileOpen(String[] exts, String description, String startDir) {
        AtomicReference<File> chosen = new AtomicReference<>();
        Runnable ask = () -> {
            JFileChooser fc = new JFileChooser(startDir);
            fc.setAcceptAllFileFilterUsed(false);
            fc.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    if (f.isDirectory()) {
                        return true;
                    }
                    String n = f.getName().toLowerCase();
                    for (String e : exts) {
                        if (n.endsWith("." + e.toLowerCase())) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public String getDescription() {
                    return description + " (*." + String.join(", *.", exts) + ")";
                }
            });
            if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                chosen.set(fc.getSelectedFile());
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            ask.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (Exception e) {
                return null;
            }
        }
        return chosen.get();
    }
}
