// Stands in for the maker's shared library (legacy.smart): one download row, a file name above its progress bar.
package legacy.smart.swing.updater;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class FileDownloadPane extends JPanel {

    public JLabel fileNameLabel = new JLabel();
    public JProgressBar downloadProgress = new JProgressBar();

    public FileDownloadPane() {
        super(new BorderLayout());
        add(fileNameLabel, BorderLayout.NORTH);
        add(downloadProgress, BorderLayout.CENTER);
    }
}
