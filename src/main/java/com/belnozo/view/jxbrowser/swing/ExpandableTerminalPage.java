package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.terminal.TerminalThread;
import com.belnozo.model.data.configuration.JSonStatisticProperties;
import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.util.HexUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

import org.apache.log4j.Category;

/**
 * Terminal page for the selected device: typed commands and the custom buttons are sent, and the
 * replies and whatever the device sends on its own are shown. Its browser stays open beside the
 * other pages.
 */
public class ExpandableTerminalPage extends Model {
    /** Logger.*/
    private static Category log = Category.getInstance(ExpandableTerminalPage.class.getName());

    /** Main Dialog instance. */
    private JDialog mJDialogMain = null;

    /** Parent Frame instance. */
    private Frame mJFrameParent = null;

    /** Jx Browser instance; null once the page is closed. */
    private Browser mJxBrowser = null;

    /** Jx Element instances of the output area and of the command input. */
    private Element mJxOutputElem = null;
    private Element mJxCommandInputElem = null;

    /** The device the page talks to; mDeviceFRS is set too for FRS devices. */
    private DeviceManager mDeviceManager = null;
    private DeviceMuseo mDevice = null;
    private DeviceFRS mDeviceFRS = null;

    /** Keeps a command and its reply together against the reader of an HHS device. */
    private final Object mLock = new Object();

    /** Reader of what the device sends; started with the page and stopped with it. */
    private final TerminalThread mTerminalThread = new TerminalThread();

    /** Sends one command at a time, in click order, off the event thread. */
    private ExecutorService mSender = null;

    /** Text shown in the output area. */
    private final StringBuilder mOutput = new StringBuilder();

    /**
     * Constructor with parent page.
     */
    public ExpandableTerminalPage(Frame parent) {
        super();
        mJFrameParent = parent;
    }

    /**
     * Open the page dialog for the device DeviceManagerList has selected; a closed page opens again.
     */
    public void openPage(boolean modal) {
        if (mJDialogMain != null || mJxBrowser != null) {
            return;
        }
        mDeviceManager = DeviceManagerList.get().getDeviceManagerSelected();
        if (mDeviceManager == null) {
            JOptionPane.showMessageDialog(mJFrameParent, LRes.getString("TERMINAL_PAGE_NO_DEVICE"),
                    LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        mDevice = mDeviceManager.getDevice();
        mDeviceFRS = mDeviceManager.isFRS() ? (DeviceFRS) mDevice : null;
        mOutput.setLength(0);
        initializeComponents(mJFrameParent, modal);
    }

    /**
     * Close the page dialog and stop the reader.
     *
     * @param errCode error code provided to caller
     */
    public void closePage(int errCode) {
        mJxBrowser = null;
        mJxOutputElem = null;
        mTerminalThread.stopTerminalThread();
        if (mSender != null) {
            mSender.shutdownNow();
        }

        if (mJDialogMain != null) {
            mJDialogMain.setVisible(false);
            mJDialogMain.dispose();
            mJDialogMain = null;
        }
    }

    /**
     * Initialize the contents of the dialog.
     */
    private void initializeComponents(Frame parent, boolean modal) {
        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(ExpandableTerminalPage.class.getName());

        if (mJxBrowser == null) {
            throw new NullPointerException("Secondary browser is null.");
        }
        mSender = Executors.newSingleThreadExecutor();

        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> {
            onDocumentLoadFinished(event);
        });

        SwingUtilities.invokeLater(() -> {
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            view.dragAndDrop().disable();

            JButton jButtonClose = new JButton(LRes.getString("HOME_PAGE_CLOSE"));
            jButtonClose.addActionListener(evt -> closePage(1));
            JPanel jPanelFooter = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            jPanelFooter.add(jButtonClose);

            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);

            mJDialogMain = new JDialog(parent, modal);
            mJDialogMain.setTitle(LRes.getString("TERMINAL_PAGE_TITLE"));
            mJDialogMain.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    closePage(1);
                }
            });
            mJDialogMain.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            mJDialogMain.add(panelBody, BorderLayout.CENTER);
            mJDialogMain.setSize(720, 540);
            mJDialogMain.setLocationRelativeTo(parent);
            mJDialogMain.setVisible(true);
        });

        mJxBrowser.navigation().loadUrl(AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/terminal/index.html");
    }

    /**
     * Find the elements, add the custom buttons and start the reader. A browser kept from an
     * earlier terminal page still calls that page's listener, which returns once it is closed.
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
        if (mJxBrowser == null || mJxOutputElem != null) {
            return;
        }
        event.frame().document().ifPresent(document -> {
            document.documentElement().ifPresent(docElement -> {
                docElement.findElementById("titleDevice").ifPresent(element -> {
                    element.textContent(mDeviceManager.getDeviceId().getName());
                });
                docElement.findElementById("labelCommand").ifPresent(element -> {
                    element.textContent(LRes.getString("TERMINAL_PAGE_COMMAND"));
                });
                docElement.findElementById("inputCommand").ifPresent(element -> {
                    mJxCommandInputElem = element;
                });
                docElement.findElementById("btnSend").ifPresent(element -> {
                    element.textContent(LRes.getString("TERMINAL_PAGE_SEND"));
                    element.addEventListener(EventType.CLICK, e -> send(commandText()), false);
                });
                docElement.findElementById("customButtons").ifPresent(element -> {
                    addCustomButtons(document, element);
                });
                docElement.findElementById("terminalOutput").ifPresent(element -> {
                    mJxOutputElem = element;
                });
            });
        });

        mTerminalThread.setRunnable(this::readDevice);
        mTerminalThread.startTerminalThread();
    }

    /**
     * One button per line "label;command;n;m" of the custom buttons of the device's kind. When n
     * is not 0 the button's command takes the typed text after it (the tag to read, for example).
     */
    private void addCustomButtons(Document document, Element container) {
        String lines = (mDeviceFRS != null) ? ConfigProps.get().getFRSCustomButtons()
                : ConfigProps.get().getHHSCustomButtons();
        for (String line : lines.split("\\r?\\n")) {
            String[] fields = line.split(";");
            if (fields.length < 2) {
                continue;
            }
            boolean takesInput = fields.length > 2 && !fields[2].trim().equals("0");
            Element button = document.createElement("button");
            button.textContent(fields[0]);
            button.addEventListener(EventType.CLICK, e -> send(fields[1] + (takesInput ? commandText() : "")), false);
            container.appendChild(button);
        }
    }

    private String commandText() {
        return (mJxCommandInputElem == null) ? "" : ((InputElement) mJxCommandInputElem).value();
    }

    private void send(String command) {
        mSender.execute(() -> sendCommand(command.trim()));
    }

    /**
     * Send one command and show the reply. FRS commands are hex, framed by DeviceFRS; the
     * restricted ones are refused unless super user. HHS commands are sent as typed.
     */
    private void sendCommand(String command) {
        if (command.isEmpty()) {
            appendOutput(LRes.getString("TERMINAL_PAGE_EMPTY_COMMAND"));
            return;
        }
        try {
            if (mDeviceFRS != null) {
                String hex = command.replaceAll("\\s", "").toUpperCase();
                appendOutput("> " + hex);
                if (isRestricted(hex) && !ChromiumEngine.getInstance().IsSuperUserMode()) {
                    appendOutput(LRes.getString("TERMINAL_PAGE_RESTRICTED_COMMAND"));
                    return;
                }
                byte[] reply = mDeviceFRS.sendReceive(SmartUtil.hexStringToByteArray(hex));
                if (reply == null) {
                    appendOutput(LRes.getString("TERMINAL_PAGE_NO_REPLY"));
                } else {
                    appendOutput("< " + showBytes(reply) + describeStatistic(hex, reply));
                }
            } else {
                appendOutput("> " + command);
                String reply;
                synchronized (mLock) {
                    reply = mDevice.sendReceive(command);
                }
                appendOutput((reply == null) ? LRes.getString("TERMINAL_PAGE_NO_REPLY") : "< " + reply);
            }
        } catch (Exception ex) {
            log.debug("Terminal command failed: " + command, ex);
            appendOutput(LRes.getString("TERMINAL_PAGE_COMMAND_FAILED") + " " + ex.getMessage());
        }
    }

    /**
     * A hex command is restricted when it starts with one of DeviceFRS.restrictedCommands.
     */
    static boolean isRestricted(String hex) {
        for (String restricted : DeviceFRS.restrictedCommands) {
            if (hex.startsWith(restricted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reader run by the terminal thread: shows what the device sends between the commands.
     */
    private void readDevice() {
        try {
            while (true) {
                byte[] data;
                if (mDeviceFRS != null) {
                    data = mDeviceFRS.receive();
                } else {
                    synchronized (mLock) {
                        data = mDevice.getConnection().receiveFast();
                    }
                }
                if (data != null && data.length > 0) {
                    appendOutput("<< " + ((mDeviceFRS != null) ? showBytes(data)
                            : new String(data, StandardCharsets.ISO_8859_1)));
                }
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            log.debug("Terminal reader stopped.", ex);
        }
    }

    /** Hex of the bytes, and their text when all of them are printable. */
    private static String showBytes(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        return HexUtil.toHexString(data) + (text.matches("[\\x20-\\x7E]+") ? "  \"" + text + "\"" : "");
    }

    /**
     * A READ_STATISTIC_ENHANCED reply (statistic code, id, 4-byte value) named from
     * statisticProperties.json; "" for any other reply.
     */
    private static String describeStatistic(String hexCommand, byte[] reply) throws Exception {
        if (!hexCommand.startsWith(HexUtil.toHexString(DeviceFRS.READ_STATISTIC_ENHANCED)) || reply.length < 8) {
            return "";
        }
        synchronized (JSonStatisticProperties.statisticProperties) {
            if (JSonStatisticProperties.statisticProperties.isEmpty()) {
                JSonStatisticProperties.loadPropertiesInfo();
            }
        }
        String hex = HexUtil.toHexString(reply);
        for (JSonStatisticProperties.StatisticProperties property : JSonStatisticProperties.statisticProperties) {
            if (hex.startsWith(property.code + property.id)) {
                return "  " + property.description + " = " + (ByteBuffer.wrap(reply, 4, 4).getInt() & 0xFFFFFFFFL);
            }
        }
        return "";
    }

    private synchronized void appendOutput(String line) {
        mOutput.append(line).append('\n');
        if (mJxOutputElem != null) {
            mJxOutputElem.textContent(mOutput.toString());
        }
    }
}
