// Stands in for the maker's shared library (legacy.smart): the modal progress monitor.
package legacy.smart.swing.component.monitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog.ModalityType;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;

/**
 * A modal dialog with a status text, a progress bar, an optional picture ({@link #img}) and a stop button.
 * Every method may be called from any thread and returns at once; the dialog lives on the EDT.
 * {@link #isStopped()} tells whether the user pressed stop (or closed the dialog), not whether {@link #stop()}
 * closed it.
 */
public class JmProgressMonitor implements ProgressMonitorInterface {

    /** Picture shown above the text from the next status update on. */
    public Icon img;

    private final Component owner;
    private final int total;
    private final boolean console;
    private final boolean gui = !GraphicsEnvironment.isHeadless();
    private volatile boolean stopped;
    private volatile boolean closed;
    private volatile String text = "";
    private volatile int current = -1;
    private final AtomicBoolean updatePending = new AtomicBoolean();

    // EDT only
    private JDialog dialog;
    private JLabel picture;
    private JLabel label;
    private JProgressBar bar;

    /** total: steps of the bar (0: no steps, the bar runs indeterminate); the dialog appears after millisToPopup. */
    JmProgressMonitor(Component owner, int total, int millisToPopup, boolean console) {
        this.owner = owner;
        this.total = total;
        this.console = console;
        if (gui) {
            if (millisToPopup > 0) {
                SwingUtilities.invokeLater(() -> {
                    Timer t = new Timer(millisToPopup, e -> show());
                    t.setRepeats(false);
                    t.start();
                });
            } else {
                SwingUtilities.invokeLater(this::show);
            }
        }
    }

    @Override
    public void setCurrent(String status) {
        text = status == null ? "" : status;
        refresh();
    }

    @Override
    public void setCurrent(String status, int value) {
        current = value;
        setCurrent(status);
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isConsole() {
        return console;
    }

    /** Closes the dialog; further calls do nothing. Does not mark the monitor stopped. */
    public void stop() {
        closed = true;
        if (gui) {
            SwingUtilities.invokeLater(() -> {
                if (dialog != null) {
                    dialog.dispose();
                }
            });
        }
    }

    private void userStop() {
        stopped = true;
        setCurrent(LRes.getString("MONITOR_STOPPING"));
    }

    private void refresh() {
        if (gui && updatePending.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(this::update);
        }
    }

    private void show() {
        if (closed || dialog != null) {
            return;
        }
        Window w = owner instanceof Window ? (Window) owner : owner == null ? null : SwingUtilities.getWindowAncestor(owner);
        dialog = new JDialog(w, ARes.getApplicationName(), ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                userStop();
            }
        });
        picture = new JLabel();
        label = new JLabel();
        bar = new JProgressBar();
        JButton stopButton = new JButton(LRes.getString("MONITOR_STOP"));
        stopButton.addActionListener(e -> {
            stopButton.setEnabled(false);
            userStop();
        });
        JPanel south = new JPanel(new BorderLayout(8, 8));
        south.add(bar, BorderLayout.CENTER);
        south.add(stopButton, BorderLayout.EAST);
        JPanel p = new JPanel(new BorderLayout(8, 8));
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        p.add(picture, BorderLayout.NORTH);
        p.add(label, BorderLayout.CENTER);
        p.add(south, BorderLayout.SOUTH);
        dialog.setContentPane(p);
        update();
        dialog.pack();
        dialog.setLocationRelativeTo(w);
        dialog.setVisible(true); // modal: returns when stop() disposes the dialog
    }

    private void update() {
        updatePending.set(false);
        if (dialog == null) {
            return;
        }
        String t = text;
        label.setText(t.startsWith("<html") ? t : "<html><body style='width:320px'>"
                + t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>"));
        picture.setIcon(img);
        int v = current;
        bar.setIndeterminate(total <= 0 || v < 0);
        if (total > 0 && v >= 0) {
            bar.setMaximum(total);
            bar.setValue(v);
        }
        if (dialog.getPreferredSize().height > dialog.getHeight() || dialog.getPreferredSize().width > dialog.getWidth()) {
            dialog.pack();
        }
    }
}
