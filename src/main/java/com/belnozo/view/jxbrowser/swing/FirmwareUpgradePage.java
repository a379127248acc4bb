/*
 * Shows a firmware upgrade dialog whose form is a local HTML page in an embedded browser. When the
 * page loads, onDocumentLoadFinished caches form elements, fills the port list, starts an IP scan
 * and attaches click handlers. loadFirmwareFile parses a DFW/DFX, S37, SWU or ZIP file into one of
 * four fields, and the field that is set gives the file type that later steps switch on. Each
 * transport button runs a start method on a SwingWorker, which reaches a protocol routine through
 * startUpgrade or runs an external updater for ZIP files. runMacro drives the same page block by
 * block and learns the result from the close event.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.firmware.S37FirmwareData;
import com.belnozo.model.firmware.UpgradeFirmwareS37;
import com.belnozo.model.firmware.UpgradeFirmwareS37FRS;
import com.belnozo.model.firmware.UpgradeFirmwareS37HHS;
import com.belnozo.model.firmware.UpgradeFirmwareSWU;
import com.belnozo.model.firmware.ZipFirmwareData;
import com.belnozo.model.macro.IMacroExecutor;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.serial.HHRXModem1K;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.connection.socket.NP40ProtocolParameter;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.hhr.upfirmware.Upgrade2D;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.FTPUploader;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

/**
 * Firmware upgrade page controller class
 *
 */
public class FirmwareUpgradePage extends Model implements IMacroExecutor {

    // PropertyChange
    public static final String FIRMWARE_UPGRADE_PAGE_CLOSED = "FIRMWARE_UPGRADE_PAGE_CLOSED";

    /**
     * Read by the caller after the page closes. mCompletedUpdate turns true only after a
     * successful upgrade. mConnectionChanged turns true when a device passed to openPage no longer
     * answers on its connection line.
     */
    public boolean mCompletedUpdate = false;
    public boolean mConnectionChanged = false;

    /**
     * Null until the event-thread task queued by initializeComponents builds it, and null again
     * after closePage; openPage builds the page only while it is null. Upgrade code uses it as the
     * owner and title source of its message dialogs.
     */
    private JDialog mJDialogMain = null;
    private Frame mJFrameParent = null;
    private JButton mJButtonClose = null;

    /**
     * Secondary browser taken from ChromiumEngine under this class's name; closePage closes it and
     * clears the field.
     */
    private Browser mJxBrowser = null;
    /**
     * Document and root element of the last page URL handled by onDocumentLoadFinished.
     * createNewElement and addSelectOption create nodes through the document, and the id-based
     * check helpers search from the root and return early while it is null.
     */
    private Document mJxDocument = null;
    private Element mJxDocElement = null;

    /**
     * Cached form elements, set by onDocumentLoadFinished when an element with the matching id
     * exists and left null otherwise. The enable, disable, text and check helpers return early on
     * null, so a page lacking an id leaves that control inert instead of failing.
     */
    private Element mJxElementBtnSearch = null;
    private Element mJxElementInputSearch = null;

    private Element mJxElementBtnLoadFile = null;
    private Element mJxElementInputLoadFile = null;

    private Element mJxElementLblDevice = null;
    private Element mJxElementLblSwRelease = null;
    private Element mJxElementLblBootVersion = null;
    private Element mJxElementLblPID = null;
    private Element mJxElementInputCheckPID = null;
    private Element mJxElementInputFWUPackageUpdate = null;

    private Element mJxElementInputCheckApp = null;
    private Element mJxElementInputCheckBoot = null;
    private Element mJxElementInputCheckAppEth = null;
    private Element mJxElementInputCheckBackupEth = null;
    private Element mJxElementSelectPort = null;

    private Element mJxElementBtnUpgradeViaUSB = null;
    private Element mJxElementBtnUpgradeViaRS232STD = null;
    private Element mJxElementBtnUpgradeViaRS232NonSTD = null;
    private Element mJxElementSelectHost = null;
    private Element mJxElementInputHost = null;
    private Element mJxElementBtnUpgradeViaEth = null;
    private Element mJxElementBtnRemoteUpgradeViaEth = null;
    /**
     * The firmware file chosen or passed in, of any supported extension. Its folder becomes the
     * last firmware folder in ConfigProps, its name fills the file input, and the ZIP updater gets
     * its absolute path.
     */
    private File mDfwFile = null;
    /**
     * Devices passed to openPage that still answer on their connection line; an empty list, not
     * null, once initializeComponents has run.
     */
    private List<DeviceId> mDetectedDevIdList = null;
    /**
     * Addresses already added to the host list from mDNS results, so repeated scan passes do not
     * add them twice; TCP and UDP results are not recorded here.
     */
    private List<String> mSelectHostList = null;
    /**
     * Maps a serial port name to the detected device on that port, filled while the port list is
     * built; upgradeS37 and upgradeSWU look the selected port up here to find their device.
     */
    private HashMap<String, DeviceId> mPortnameToDevId = new HashMap<>();

    /**
     * Parsed data of the loaded file. loadFirmwareFile clears all four and sets one, and
     * usingFWFileType tests them in the order DFW, S37, ZIP, SWU to name the file type.
     */
    private FirmwareData mFirmwareData = null;
    private S37FirmwareData mS37FirmwareData = null;
    private File mSWUFirmwareData = null;
    private ZipFirmwareData mZipFirmwareData = null;
    private String mPortString = ""; // value of the selected port option, or the ethernet connection line
    private String mPortStringHtml = ""; // with format of: selectFWUPort.options.text
    private String mBaudrateHtml = ""; // with format of: selectFWUBaudrate.options.text
    /**
     * Shared progress monitor. Start methods and upgrade routines replace it as the steps change,
     * and stopUpgrade stops whichever one is current before throwing.
     */
    private JmProgressMonitor mProgressMonitor = null;
    /**
     * Background USB HID finder built by initHID. Searching stays suspended except while
     * startUSBHID waits for a device; its callbacks write mPidHidString.
     */
    private UsbHidTask mUsbHIDTask = null;

    /**
     * Upgrade selections read by the linear and HID routines. startUpgrade sets them from the
     * developer-mode checkboxes or from fixed defaults, and startUpgradeMacro sets them per block.
     */
    private boolean mbCheckPid = true;
    private boolean mbSkipAutoDetect = false;
    private boolean mIsAppUpgraded = true;
    private boolean mIsJingleUpgraded = true;
    private boolean mIsBootUpgraded = false;
    private boolean mIsEthAppUpgraded = false;
    private boolean mIsEthBackupUpgraded = false;
    private boolean mIsUsbKbdStarted = false;

    /**
     * Address typed or selected for an Ethernet upgrade, and the address startETH ends up using
     * after its probe; empty when none was found.
     */
    private String mIPString = "";
    private String mUsedIPString = "";
    /**
     * Keeps the scanIp loop going. Every start method clears it, as do doClose and a TCP hit, so
     * the scan loop ends at its next check.
     */
    private boolean mIsIpScanning = true;
    private String USB_HID = "USB-HID";
    /**
     * PID reported by the HID finder thread, or null when no HID device is present. It is volatile
     * because worker threads poll it in loops while the finder thread writes it; upgrade routines
     * reset it to null after each run.
     */
    private volatile String mPidHidString = null;

    /**
     * URL of the last document processed; a repeat load event for that URL returns early without
     * wiring the page again.
     */
    private String msURL = "";
    /**
     * File to load as soon as the page document is ready; empty means the user picks one with the
     * load button.
     */
    private String msFwFilePath = "";
    /**
     * Dialog title. When it is empty at build time the parent frame's title is used; runMacro sets
     * it.
     */
    private String msPageTitle = "";

    /**
     * Transport of the last started upgrade. Each start method except startZipUSART records its
     * own value, so startUpgradeMacro can restart the same transport for the next block.
     */
    public enum PORT_TYPE {
        UNKNOWN,
        ETHERNET,
        ETHERNET_REMOTE,
        RS232_STD,
        RS232_NON_STD,
        USB_COM,
        USB_HID
    }

    private PORT_TYPE mSelectedPortType = PORT_TYPE.UNKNOWN;

    // Return values
    public final static int RET_CANCEL = 1;
    /**
     * Codes passed to doClose and published as the new value of the close property change;
     * runMacro's listener maps RET_OK to a completed macro and any other code to an aborted one.
     */
    public final static int RET_OK = 0;

    private static Category log = Category.getInstance(FirmwareUpgradePage.class.getName());

    // Macros variable
    private IMacroExecutor.EXECUTION_STATUS mMacroExecutionStatus = IMacroExecutor.EXECUTION_STATUS.STATUS_ABORTED;
    /**
     * Set by runMacro. It makes the page drop developer rows, limits loadFirmwareFile to 1D-1.0
     * DFW data, and sends startUpgrade to startUpgradeMacro.
     */
    private boolean mbIsMacroEnable = false;
    private String msCheckBlockPIDs = ""; // Blocks whose PID is checked, comma separated
    private String msSequenceBlock = ""; // Blocks to upgrade, comma separated
    /**
     * msSequenceBlock split on commas by runMacro, walked by getCurrentBlock and goToNextBlock
     * through miCurrentBlockIndex, which starts at 0 and only grows.
     */
    private String[] mArrSequenceBlock = null;
    private int miCurrentBlockIndex = 0;

    /**
     * Leaves the parent unset; runMacro assigns one before opening the page, since building the
     * dialog reads the parent's title when no title is set.
     */
    public FirmwareUpgradePage() {

    }

    public FirmwareUpgradePage(Frame parent) {
        mJFrameParent = parent;
    }

    /**
     * This constructor is used when starting firmware upgrade page
     * with a firmware file to load
     *
     * @param parent Parent frame
     * @param sFwFilePath Path of firmware file
     */
    public FirmwareUpgradePage(Frame parent, String sFwFilePath) {
        mJFrameParent = parent;
        msFwFilePath = sFwFilePath;
    }

    /**
     * Builds the page once: while a dialog exists the call does nothing. HID monitoring is set up
     * first so the finder exists before any handler resumes it. detectedDevIdList may be null.
     */
    public void openPage(boolean modal, List<DeviceId> detectedDevIdList) {
        if (mJDialogMain == null) {

            // Initialize HID monitor
            initHID();

            // Initialize page's layout
            initializeComponents(mJFrameParent, modal, detectedDevIdList);
        }
    }

    /**
     * Tears the page down in order: HID search suspended, browser closed, dialog hidden and
     * disposed, then the close event fired with errCode. Firing last lets a listener such as the
     * one added by runMacro see the result after the window is gone.
     */
    public void closePage(int errCode) {
        mUsbHIDTask.setSuspendFind(true);

        // The browser is closed before the dialog that shows it is disposed.
        mJxBrowser.close();
        mJxBrowser = null;
        if (mJDialogMain != null) {
            mJDialogMain.setVisible(false);
            mJDialogMain.dispose();
            mJDialogMain = null;
        }

        System.gc();

        firePropertyChange(FIRMWARE_UPGRADE_PAGE_CLOSED, null, errCode);
    }

    /**
     * Initialize page's elements and layout
     *
     * @param parent
     * @param modal
     * @param detectedDevIdList List of detected device IDs
     */
     private void initializeComponents(Frame parent, boolean modal, List<DeviceId> detectedDevIdList) {

        // Devices whose connection line no longer checks out are dropped and flagged in
        // mConnectionChanged. A null or empty input yields an empty list.
        mDetectedDevIdList = detectedDevIdList;
        List<DeviceId> tempDetectedDevIdList = new ArrayList<>();
        if(mDetectedDevIdList != null && mDetectedDevIdList.size() > 0)
        {
            for(int j = 0; j < mDetectedDevIdList.size(); j++) {
                String connectionLine = mDetectedDevIdList.get(j).getConnectionLine();
                // Each device is checked on its own, so one stale entry drops only itself; the
                // devices kept decide later which port options are preselected and stored in
                // mPortnameToDevId.
                if (DeviceConnectionDetectAndMonitor.checkDetectedDeviceConnection(connectionLine)) {
                    // The device matching Connection Line is still available
                    tempDetectedDevIdList.add(mDetectedDevIdList.get(j));
                } else {
                    // The device matching Connection Line is no longer available
                    mConnectionChanged = true;
                }
            }
        }
        mDetectedDevIdList = tempDetectedDevIdList;
        mSelectHostList = new ArrayList<>();

        // Looks up a secondary browser keyed by this class's name; a null result stops page
        // construction before any Swing work is queued.
        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(FirmwareUpgradePage.class.getName());
        if (mJxBrowser == null) {
            throw new NullPointerException("Secondary browser is null.");
        }

        // Both listeners are attached before the URL is loaded by the queued task, so the
        // document-load event of the page cannot be missed; the LoadFinished handler does nothing.
        mJxBrowser.navigation().on(LoadFinished.class, event -> onFrameLoadFinished(event));
        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> onDocumentLoadFinished(event));

        // Swing components are created on the event thread, which then calls loadUrl, so the load
        // events find the dialog and its Close button.
        SwingUtilities.invokeLater(() -> {
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            view.dragAndDrop().disable(); // disable drag and drop browser content

            // Footer
            JPanel jPanelFooter = new JPanel();
             mJButtonClose = new JButton();

            mJButtonClose.setText(LRes.getString("HOME_PAGE_CLOSE"));
            mJButtonClose.addActionListener((ActionEvent evt) -> {
                jButtonCloseActionPerformed(evt);
            });

            // The footer layout pushes the Close button to the right edge: the leading gap prefers
            // 697 pixels but can grow without limit, and vertically a flexible gap sits above the
            // button.
            GroupLayout jPanel1Layout = new GroupLayout(jPanelFooter);
            jPanelFooter.setLayout(jPanel1Layout);
            jPanel1Layout.setHorizontalGroup(
                    jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                            .addContainerGap(697, Short.MAX_VALUE)
                            .addComponent(mJButtonClose)
                            .addContainerGap())
            );
            jPanel1Layout.setVerticalGroup(
                    jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                         .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(mJButtonClose)
                            .addContainerGap())
            );

            //  Layout
            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);

            mJDialogMain = new JDialog(parent, modal);
            // A title set by runMacro wins; otherwise the parent frame's title is reused, so a
            // parent is needed here.
            if(msPageTitle.isEmpty()) {
                msPageTitle = parent.getTitle();
            }
            mJDialogMain.setTitle(msPageTitle);

            // The window's close box acts only while the Swing Close button is enabled.
            // enableAction disables that button during an upgrade, so the dialog cannot be closed
            // this way mid-upgrade.
            mJDialogMain.addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {
                        if (mJButtonClose.isEnabled()) {
                            doClose(RET_CANCEL);
                        }
                }
            });
            // Default closing is turned off so the listener above alone decides whether the page
            // closes.
            mJDialogMain.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            mJDialogMain.add(panelBody, BorderLayout.CENTER);
            // Starting size; onDocumentLoadFinished and the refreshGui methods resize the dialog
            // as rows are removed or hidden.
            mJDialogMain.setSize(770, 890);
            mJDialogMain.setLocationRelativeTo(parent);
            // Page location under the application data folder, joined with backslash separators.
            String htmlFilePath = AppDataProps.get().getAppDataPath() + "\\datalogic-aladdin\\firmwareUpgrade\\index.html";
            mJxBrowser.navigation().loadUrl(htmlFilePath);
            // For a modal dialog this call does not return until the dialog is hidden; the URL
            // load was started just before it.
            mJDialogMain.setVisible(true);
        });
    }

    /**
     * Replaces the visible text of known controls with localized strings: textContent for buttons
     * and labels, the placeholder attribute for the two text inputs. Each id is looked up on its
     * own and skipped when absent, so a page lacking some controls still gets the rest translated.
     * A null root does nothing.
     */
    private void localizeGUI(Element docElement) {
        if (docElement == null) {
            return;
        }

        docElement.findElementById("btnFWUSearchFirmware").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_BTN_SEARCH"));
        });
        docElement.findElementById("inputFWUSearchFirmware").ifPresent( btnElement -> {
            btnElement.putAttribute("placeholder", LRes.getString("FIRMWARE_UPGRADE_INPUT_SEARCH"));
        });
        docElement.findElementById("btnFWULoadDFWFile").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_BTN_LOAD"));
        });
        docElement.findElementById("inputFWULoadDFWFile").ifPresent( btnElement -> {
            btnElement.putAttribute("placeholder", LRes.getString("FIRMWARE_UPGRADE_INPUT_LOAD"));
        });
        docElement.findElementById("lblFWUDeviceTitle").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_DEVICE"));
        });
        docElement.findElementById("lblFWUSwReleaseTitle").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_SW_RELEASE"));
        });
        docElement.findElementById("lblFWUBootVersionTitle").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_BOOT_VERSION"));
        });
        docElement.findElementById("lblFWUPIDTitle").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_PID"));
        });
        docElement.findElementById("lblFWUCheckPIDTitle").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_CHECK_PID"));
        });

        docElement.findElementById("lblFWUCheckUpgradeAppTitle").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_APP"));
        });
        docElement.findElementById("lblFWUCheckUpgradeBootTitle").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_BOOT"));
        });
        docElement.findElementById("lblFWUCheckUpgradeAppEthTitle").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_ETH_APP"));
        });
        docElement.findElementById("lblFWUCheckUpgradeBackupEthTitle").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_ETH_BACKUP"));
        });
        docElement.findElementById("lblFWUPackageUpdateTitle").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("UPGRADE_FIRMWARE_OEM_PACKAGE_UPDATE"));
        });

        docElement.findElementById("lblFWUPortTitle").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_COM_PORT"));
        });
        docElement.findElementById("btnFWUUpgradeViaUSB").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_USB"));
        });
        docElement.findElementById("btnFWUUpgradeViaRS232STD").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_RS232"));
        });
        docElement.findElementById("btnFWUUpgradeViaRS232NonSTD").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_NON_RS232"));
        });
        docElement.findElementById("lblSelectHostTitle").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_HOST"));
        });
        docElement.findElementById("lblInputFWUHostTitle").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_HOST"));
        });
        docElement.findElementById("btnFWUUpgradeViaEthernet").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_ETH"));
        });
        docElement.findElementById("btnFWURemoteUpgradeViaEthernet").ifPresent( btnElement -> {
            btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_REMOTE_UPGRADE_VIA_ETH"));
        });
    }

    /**
     * Callback to handle DOM Document Loaded event
     *
     * @param event
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event)
    {
        // Wires the page each time a frame document finishes loading. Steps: drop a repeat of the
        // same URL, strip developer rows when asked, localize, cache each control and attach its
        // handler, fill the port list, start the IP scan, and finally load a file given to the
        // constructor. The Close button is disabled meanwhile and re-enabled in finally, including
        // after the early return and after any exception, which is only printed.
        try
        {
            // Disable close button when firmware page is loading
            mJButtonClose.setEnabled(false);

            String sURL = event.navigation().browser().url();
            // The URL comes from the browser, not the frame, so every frame of one page reports
            // the same value; a repeat event for the URL just handled returns early, and handlers
            // are not attached twice.
            if (msURL.equalsIgnoreCase(sURL))
            {
                return;
            }

            msURL = sURL;
            event.frame().document().ifPresent((document) -> {
                mJxDocument = document;

                document.documentElement().ifPresent((documentElement) -> {
                    mJxDocElement = documentElement;

                    // Remove the developer items if the page is not in developer mode or runs a macro
                    if(!ChromiumEngine.getInstance().IsDeveloperMode() || mbIsMacroEnable)
                    {
                        mJxDocElement.findElementByClassName("container-fluid").ifPresent( divContainer -> {
                            divContainer.findElementsByTagName("div").forEach(devMode -> {
                                // Matches rows whose literal *ngIf attribute is developerMode, the
                                // marker createNewElement also sets; once they are removed the
                                // dialog is shrunk to 780 by 580.
                                if(devMode.attributeValue("*ngIf").equalsIgnoreCase("developerMode")) {
                                    divContainer.removeChild(devMode);
                                }
                            });
                        });
                        mJDialogMain.setSize(780, 580);
                    }

                    // Localization
                    localizeGUI(documentElement);

                    // Close page
                    mJxDocElement.findElementById("btnFWUClose").ifPresent( btnElement -> {
                        // The page's own Close button closes with RET_CANCEL.
                        btnElement.addEventListener(EventType.CLICK, eClick -> {
                            doClose(RET_CANCEL);
                        }, false);
                    });

                    // Search button
                    mJxDocElement.findElementById("btnFWUSearchFirmware").ifPresent( btnElement -> {
                        // The search controls are cached and disabled; no click handler is
                        // attached to them here.
                        mJxElementBtnSearch = btnElement;
                        disableElement(btnElement);
                    });

                    // Search firmware input
                    mJxDocElement.findElementById("inputFWUSearchFirmware").ifPresent( btnElement -> {
                        mJxElementInputSearch = btnElement;
                        disableElement(btnElement);
                    });

                    // Load FW button
                    mJxDocElement.findElementById("btnFWULoadDFWFile").ifPresent( btnElement ->
                    {
                        mJxElementBtnLoadFile = btnElement;
                        // An empty path makes loadFirmwareFile open a file chooser.
                        btnElement.addEventListener(EventType.CLICK, eClick -> {
                            loadFirmwareFile("");
                        }, false);
                    });

                    // FW Path and File input
                    mJxDocElement.findElementById("inputFWULoadDFWFile").ifPresent( btnElement ->
                    {
                        mJxElementInputLoadFile = btnElement;
                    });

                    // Load FW Device name
                    mJxDocElement.findElementById("lblFWUDevice").ifPresent( btnElement ->
                    {
                        mJxElementLblDevice = btnElement;
                        disableElement(btnElement);
                    });

                    // Load FW Release
                    mJxDocElement.findElementById("lblFWUSwRelease").ifPresent( btnElement ->
                    {
                        mJxElementLblSwRelease = btnElement;
                    });

                    // Load FW Boot Version
                    mJxDocElement.findElementById("lblFWUBootVersion").ifPresent( btnElement ->
                    {
                        mJxElementLblBootVersion = btnElement;
                    });

                    // Load FW pid
                    mJxDocElement.findElementById("lblFWUPID").ifPresent( btnElement ->
                    {
                        mJxElementLblPID = btnElement;
                    });

                    // Check PID input
                    mJxDocElement.findElementById("inputFWUCheckPID").ifPresent( btnElement ->
                    {
                        mJxElementInputCheckPID = btnElement;
                    });

                    // OEM Package update
                    mJxDocElement.findElementById("inputFWUPackageUpdate").ifPresent( btnElement ->
                    {
                        mJxElementInputFWUPackageUpdate = btnElement;
                    });

                    // FW upgrade Application input
                    mJxDocElement.findElementById("inputFWUCheckUpgradeApp").ifPresent( btnElement ->
                    {
                        // The four upgrade-choice checkboxes start disabled; setupGuiDFW enables
                        // the ones the loaded file supports.
                        mJxElementInputCheckApp = btnElement;
                        disableElement(btnElement);
                    });

                    // FW upgrade Boot input
                    mJxDocElement.findElementById("inputFWUCheckUpgradeBoot").ifPresent( btnElement ->
                    {
                        mJxElementInputCheckBoot = btnElement;
                        disableElement(btnElement);
                    });

                    // FW upgrade Application Ethernet input
                    mJxDocElement.findElementById("inputFWUCheckUpgradeAppEth").ifPresent( btnElement ->
                    {
                        mJxElementInputCheckAppEth = btnElement;
                        disableElement(btnElement);
                    });

                    // FW upgrade Backup Ethernet input
                    mJxDocElement.findElementById("inputFWUCheckUpgradeBackupEth").ifPresent( btnElement ->
                    {
                        mJxElementInputCheckBackupEth = btnElement;
                        disableElement(btnElement);
                    });

                    // Select COM Port
                    mJxDocElement.findElementById("selectFWUPort").ifPresent( btnElement ->
                    {
                        // Rebuilds the port list on each page load: existing options and the
                        // serial utility's port list are cleared, ConnectionLine.readParamList
                        // refreshes ConnectionLine.portNames, and a placeholder with an empty
                        // value is added selected first. The start methods refuse the empty value,
                        // so an upgrade cannot start until a port is picked.
                        mJxElementSelectPort = btnElement;

                        // Clear support COM port list
                        mJxElementSelectPort.children().forEach(item -> mJxElementSelectPort.removeChild(item));
                        HHRSerialUtility.clearPortList(); // clear for the next search

                        ConnectionLine.readParamList();

                        // Add list of suppport COM Ports on the system
                        addSelectOption(mJxElementSelectPort, "", LRes.getString("FIRMWARE_UPGRADE_LBL_DEFAULT_COM_PORT"), true);

                        // One option per port name, whose value is the plain port name. If a
                        // detected device sits on that port, the option text becomes the device's
                        // name and connection, the option is preselected and the mapping stored.
                        // Example: ports COM1 and COM3 with a device on COM3 give the placeholder,
                        // COM1 showing COM1, and COM3 showing the device text, selected.
                        // selectPortOptionClick and startZipUSART read value equal to text as no
                        // detected device.
                        for (int i = 0; i < ConnectionLine.portNames.length; i++) {
                            String portSelectDisplay = ConnectionLine.portNames[i];
                            Boolean defaultSelection = false;
                            if (mDetectedDevIdList != null && mDetectedDevIdList.size() > 0) {
                                for(int j = 0; j < mDetectedDevIdList.size(); j++) {
                                    DeviceId id = mDetectedDevIdList.get(j);
                                    if (portSelectDisplay.contentEquals(id.getPortName())) {
                                        portSelectDisplay = id.getNameAndConnection();
                                        defaultSelection = true;

                                        // Insert the mapping between <PortName, Device ID>
                                        mPortnameToDevId.put(ConnectionLine.portNames[i], id);
                                    }
                                }
                            }
                            addSelectOption(mJxElementSelectPort, ConnectionLine.portNames[i], portSelectDisplay, defaultSelection);
                        }

                        // Update Baudrate on changing COM Port
                        mJxElementSelectPort.addEventListener(EventType.CHANGE, eClick ->
                        {
                            // Waits 100 ms and then updates the baudrate row; any exception is
                            // dropped.
                            try
                            {
                                Thread.sleep(100);
                                selectPortOptionClick();
                            }
                            catch (Exception e)
                            {
                            }

                        }, false);

                        // Kept disabled until setupGUI runs for a loaded file.
                        disableElement(btnElement);
                    });

                    // Upgrade via USB HID
                    mJxDocElement.findElementById("btnFWUUpgradeViaUSB").ifPresent( btnElement ->
                    {
                        mJxElementBtnUpgradeViaUSB = btnElement;
                        mJxElementBtnUpgradeViaUSB.addEventListener(EventType.CLICK, eClick -> {
                            // Every upgrade button handler checks the disabled attribute itself,
                            // so clicks on a button disabled by disableElement do nothing.
                            if(isElementEnable(mJxElementBtnUpgradeViaUSB)) {
                                startUSBHID();
                            }
                        }, false);

                        disableElement(btnElement);
                    });

                    // Upgrade via RS232 STD
                    mJxDocElement.findElementById("btnFWUUpgradeViaRS232STD").ifPresent( btnElement ->
                    {
                        mJxElementBtnUpgradeViaRS232STD = btnElement;
                        mJxElementBtnUpgradeViaRS232STD.addEventListener(EventType.CLICK, eClick -> {
                            if(isElementEnable(mJxElementBtnUpgradeViaRS232STD))
                            {
                                try {
                                    // Chooses by file type: DFW, S37 and SWU take the standard
                                    // serial path, ZIP runs the external updater. With no file
                                    // loaded usingFWFileType throws and the exception is shown.
                                    switch (usingFWFileType()) {
                                        case "DFW":
                                        case "S37":
                                        case "SWU":
                                            startRS232STD();
                                            break;
                                        case "ZIP":
                                            startZipUSART();
                                            break;
                                    }
                                }
                                catch(Exception x) {
                                    JException.showException(x);
                                }
                            }
                        }, false);

                        disableElement(btnElement);
                    });

                    // Upgrade via RS232 Non STD
                    mJxDocElement.findElementById("btnFWUUpgradeViaRS232NonSTD").ifPresent( btnElement ->
                    {
                        mJxElementBtnUpgradeViaRS232NonSTD = btnElement;
                        mJxElementBtnUpgradeViaRS232NonSTD.addEventListener(EventType.CLICK, eClick -> {
                            if(isElementEnable(mJxElementBtnUpgradeViaRS232NonSTD))
                            {
                                startRS232NonSTD();
                            }
                        }, false);

                        disableElement(btnElement);
                    });

                    // Select Host
                    mJxDocElement.findElementById("selectFWUHost").ifPresent( btnElement ->
                    {
                        // The host list is cleared and scanIp starts its own thread, which appends
                        // found addresses to this select while the user works.
                        mJxElementSelectHost = btnElement;
                        mJxElementSelectHost.children().forEach(item -> mJxElementSelectHost.removeChild(item));

                        // Scan Ip on the system
                        scanIp();

                        disableElement(btnElement);
                    });

                    // Input Host
                    mJxDocElement.findElementById("inputFWUHost").ifPresent( btnElement -> {
                        // Typed host; startETH and startETHRemote use it before looking at the
                        // host list.
                        mJxElementInputHost = btnElement;
                        disableElement(btnElement);
                    });

                    // Upgrade via Ethernet
                    mJxDocElement.findElementById("btnFWUUpgradeViaEthernet").ifPresent( btnElement ->
                    {
                        mJxElementBtnUpgradeViaEth = btnElement;
                        System.out.println(">>>>>> btnFWUUpgradeViaEthernet is found <<<<<<<");
                        mJxElementBtnUpgradeViaEth.addEventListener(EventType.CLICK, eClick -> {
                            System.out.println(">>>>>> btnFWUUpgradeViaEthernet is clicked <<<<<<<");
                            if(isElementEnable(mJxElementBtnUpgradeViaEth))
                            {
                                startETH();
                            }
                        }, false);
                        // The Ethernet buttons stay disabled until setupGuiDFW or setupGuiSWU
                        // enables them.
                        disableElement(btnElement);
                    });

                    //Remote upgrade via Ethernet
                    mJxDocElement.findElementById("btnFWURemoteUpgradeViaEthernet").ifPresent( btnElement ->
                    {
                        mJxElementBtnRemoteUpgradeViaEth = btnElement;
                        System.out.println(">>>>>> btnFWURemoteUpgradeViaEthernet is found <<<<<<<");
                        mJxElementBtnRemoteUpgradeViaEth.addEventListener(EventType.CLICK, eClick -> {
                            System.out.println(">>>>>> btnFWURemoteUpgradeViaEthernet is clicked <<<<<<<");
                            if(isElementEnable(mJxElementBtnRemoteUpgradeViaEth))
                            {
                                startETHRemote();
                            }
                        }, false);
                        disableElement(btnElement);
                    });
                });
            });

            // Load the firmware file passed to the constructor
            if(!msFwFilePath.isEmpty()) {
                // Runs for each new page URL, after the controls are cached; the worker in
                // loadFirmwareFile still waits for the serial button before touching the form.
                loadFirmwareFile(msFwFilePath);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            // Enable Close button after page has finished loading
            mJButtonClose.setEnabled(true);
        }
    }

    /**
     * Callback to handle navigation event
     *
     * @param event
     */
    private void onFrameLoadFinished(LoadFinished event)
    {

    }

    /**
     * To load the firmware file to start upgrade
     *
     * @param fwFileFullPath Path of the file to be upgraded, empty to choose one
     */
    private void loadFirmwareFile(String fwFileFullPath) {
        // Picks or opens the firmware file and parses it on a SwingWorker. An empty path opens a
        // chooser filtered to dfw, dfx, S37, swu and zip, starting in the last firmware folder; if
        // this step throws, a chooser with no start folder is opened instead. A null file, as
        // after a cancelled chooser, ends the method. Errors outside the worker are shown with
        // JException.
        try {
            String[] ext = {"dfw", "dfx", "S37", "swu", "zip"};
            String lastFile = ConfigProps.get().getLastFirmwareFile();
            if (lastFile != null) {
                // The folder is stored with a trailing /. that is removed on read, so C:/fw/.
                // becomes C:/fw.
                lastFile = lastFile.replace("/.","");
            }
            try {
                if(false == fwFileFullPath.isEmpty()) {
                    mDfwFile = new File(fwFileFullPath);
                }
                else
                {
                    mDfwFile = JUtil.getFileOpen(ext, "firmware", lastFile);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
                mDfwFile = JUtil.getFileOpen(ext, "firmware", null);
            }

            if (mDfwFile != null) {
                // Stores the parent folder with /. appended, which the read above strips again.
                ConfigProps.get().setLastFirmwareFile(mDfwFile.getParentFile().getAbsolutePath() + "/.");
                SwingWorker worker = new SwingWorker() {

                    @Override
                    public Object construct() {
                        JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor();
                        monitor.setCurrent(LRes.getString("FIRMWARE_LOADING_FILE"));
                        try {
                            // Order inside the worker: clear old data, parse by extension, enforce
                            // the macro restriction, wait for the page controls, then refreshGUI,
                            // setupGUI and the baudrate update.
                            String extension = FileUtil.getExtension(mDfwFile);

                            // Reset all firmware data
                            mFirmwareData = null;
                            mSWUFirmwareData = null;
                            mS37FirmwareData = null;
                            mZipFirmwareData = null;

                            // Extensions are compared with lowercase literals; anything other than
                            // s37, swu or zip, such as dfw or dfx, is parsed as FirmwareData. SWU
                            // files are not parsed; the File itself is kept.
                            if(extension.equals("s37")) {
                                mS37FirmwareData = new S37FirmwareData(mDfwFile);
                            }
                            else if(extension.equals("swu")) {
                                mSWUFirmwareData = mDfwFile;
                            }
                            else if(extension.equals("zip")) {
                                mZipFirmwareData = new ZipFirmwareData(mDfwFile);
                            }
                            else {
                                mFirmwareData = new FirmwareData(mDfwFile);
                                // A DFX read error stops here: stopUpgrade throws, the catch below
                                // shows the message, and the form is not set up.
                                if (mFirmwareData.dfxReader.isError()) {
                                    stopUpgrade(LRes.getString("FIRMWARE_FILE_DWX_ERROR"));
                                }
                            }

                            // Macro runs accept only DFW data with protocol 1D-1.0; any other file
                            // stops with a message naming its extension, or its protocol when it
                            // is DFW data.
                            if(mbIsMacroEnable) {
                                if(mFirmwareData == null || !mFirmwareData.protocol.toUpperCase().contentEquals("1D-1.0")){
                                    stopUpgrade(String.format("Macro executor has not yet supported the protocol %s.<br>Please try again with another firmware file!",
                                            mFirmwareData == null ? extension : mFirmwareData.protocol));
                                }
                            }

                            // Wait for the upgrade buttons to be loaded
                            int numberOfLoops = 0;
                            // The serial button field is polled as the sign that
                            // onDocumentLoadFinished has cached the controls, up to 10 checks 500
                            // ms apart, about five seconds, before giving up with an exception.
                            while (mJxElementBtnUpgradeViaRS232STD == null && numberOfLoops < 10)
                            {
                                Thread.sleep(500);
                                numberOfLoops++;
                            }
                            if (numberOfLoops >= 10)
                            {
                                throw new Exception("Unable to identify firmware update buttons");
                            }

                            // Refresh GUI
                            refreshGUI();

                            // To set up GUI and enable actions
                            setupGUI();

                            // Update baudrate on selecting Port after loading firmware
                            selectPortOptionClick();
                        } catch (Exception x) {
                            ProgressUtil.stopMonitor(monitor);
                            JException.showException(x);
                        } finally {
                            ProgressUtil.stopMonitor(monitor);
                        }
                        return null;
                    }
                };
                worker.start();
            }
        } catch (Exception x) {
            JException.showException(x);
        }
    }

    /**
     * Names the loaded file type from whichever data field is set, checking DFW, S37, ZIP and SWU
     * in that order. With none set, stopUpgrade throws a SmartException, so callers see an
     * exception rather than the INVALID string: the button handlers show that error, and
     * selectPortOptionClick silently skips its update, before any file is loaded.
     */
    private String usingFWFileType() throws Exception {

        // First based on if the data is assigned
        if(mFirmwareData != null) {
            return "DFW";
        }
        else if (mS37FirmwareData != null) {
            return "S37";
        }
        else if(mZipFirmwareData != null) {
            return "ZIP";
        }
        else if(mSWUFirmwareData != null) {
            return "SWU";
        }
        else {
            stopUpgrade("Expected to find DFW or S37 firmware data to refresh GUI, but neither was found.");
            return "INVALID";
        }
    }

    /**
     * Reshapes the form for DFW data by the protocol attribute on each row div of the container.
     * For 1D-1.1, rows marked 1D-1.0 are hidden, ALL rows shown and others removed; for 1D-1.0,
     * rows marked 1D-1.0 or ALL are shown and others removed; for any other protocol only ALL rows
     * survive. Removed rows stay gone from this document, so a later file of another type cannot
     * show them again.
     */
    private void refreshGuiDFW() {
        // Refresh GUI based on GUI User or Developer mode
        mJxElementBtnUpgradeViaRS232STD.innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_RS232"));
        // User mode also resizes the dialog, to 800 by 500 for 1D-1.1 and 800 by 700 otherwise;
        // developer mode keeps the size.
        if(!ChromiumEngine.getInstance().IsDeveloperMode()) {
            System.out.println("RefreshGUI::USER MODE");
            mJxDocElement.findElementByClassName("container-fluid").ifPresent( divContainer ->
            {
                // The file's protocol must equal the text exactly after upper-casing, while a
                // row's protocol attribute only has to contain it.
                if(mFirmwareData.protocol.toUpperCase().contentEquals("1D-1.1"))
                {
                    divContainer.findElementsByTagName("div").forEach(devMode -> {
                        // hide ui 1.0 mode, not used
                        if(devMode.attributeValue("protocol").toUpperCase().contains("1D-1.0")) {
                            devMode.putAttribute("style","display:none");
                            devMode.putAttribute("class","hidden");
                        }
                        else if(devMode.attributeValue("protocol").toUpperCase().contains("ALL"))
                        {
                            devMode.putAttribute("class","form-group row d-flex align-items-center");
                            devMode.putAttribute("style", "display");
                        }
                        else {
                            divContainer.removeChild(devMode);
                        }
                    });
                    mJDialogMain.setSize(800, 500);
                }
                else  if(mFirmwareData.protocol.toUpperCase().contentEquals("1D-1.0"))
                {
                    divContainer.findElementsByTagName("div").forEach(devMode -> {
                        if(devMode.attributeValue("protocol").toUpperCase().contains("1D-1.0") ||
                                devMode.attributeValue("protocol").toUpperCase().contains("ALL"))
                        {
                            devMode.putAttribute("class","form-group row d-flex align-items-center");
                            devMode.putAttribute("style", "display");
                        }
                        else {
                            divContainer.removeChild(devMode);
                        }
                    });
                    mJDialogMain.setSize(800, 700);
                }
                else {
                    divContainer.findElementsByTagName("div").forEach(devMode -> {
                        if(devMode.attributeValue("protocol").toUpperCase().contains("ALL"))
                        {
                            devMode.putAttribute("class","form-group row d-flex align-items-center");
                            devMode.putAttribute("style", "display");
                        }
                        else {
                            divContainer.removeChild(devMode);
                        }
                    });
                    mJDialogMain.setSize(800, 700);
                }
            });
        }
        else
        {
            System.out.println("RefreshGUI::DEVELOPER MODE");
            mJxDocElement.findElementByClassName("container-fluid").ifPresent( divContainer -> {

                // Developer mode with 1D-1.1 also builds a checkbox row for version control and
                // one per application and boot page, so blocks can be picked one by one;
                // validateFirmwarePages_1D11 reads these checkboxes by the same ids.
                if (mFirmwareData.protocol.toUpperCase().contentEquals("1D-1.1")) {

                    // hide ui 1.0 mode, not used
                    divContainer.findElementsByTagName("div").forEach(devMode -> {
                        if (devMode.attributeValue("protocol").toUpperCase().contains("1D-1.0")) {
                            devMode.putAttribute("style", "display:none");
                            devMode.putAttribute("class", "hidden");
                        } else if (devMode.attributeValue("protocol").toUpperCase().contains("ALL")) {
                            devMode.putAttribute("class", "form-group row d-flex align-items-center");
                            devMode.putAttribute("style", "display");
                        } else {
                            divContainer.removeChild(devMode);
                        }
                    });



                    // Master : Label
                    Node previousNode = getChildNodeByElement(divContainer, mJxElementInputCheckApp);
                    // New rows go in ahead of the row that holds the application checkbox, or
                    // ahead of the container's first child when that row is not found. Each insert
                    // uses the same reference node, so the rows keep creation order: version,
                    // application pages, boot pages.
                    if (previousNode == null) {
                        previousNode = divContainer.children().get(0);
                    }
                    Element newElm = createNewElement("VERSION", LRes.getString("FIRMWARE_UPGRADE_LBL_CHECK_VERSION"), mFirmwareData.protocol.toUpperCase());
                    divContainer.insertChild(newElm, previousNode);
                    // The version-control checkbox starts checked.
                    setElementCheck("inputFWUCheck" + "VERSION", true);

                    // Application Page : Label, Checkbox
                    for (int index = 0; index < mFirmwareData.getFirmwareApplicationPageList().size(); index++) {
                        FirmwarePage fp = (FirmwarePage) mFirmwareData.getFirmwareApplicationPageList().get(index);
                        // Labels are upper-cased here and in createNewElement, so ids match
                        // between creation and lookup: a page labelled app with pid 1234 gets the
                        // id inputFWUCheckAPP and text ending in APP [pid: 1234].
                        String label = fp.getLabelBlock().toUpperCase();
                        String text = LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_BLOCK") + label + " [pid: " + fp.getPid() + "]";

                        // create a new item
                        newElm = createNewElement(label, text, mFirmwareData.protocol.toUpperCase());
                        divContainer.insertChild(newElm, previousNode);
                        // set check
                        if (fp.getDeveloper_only().equalsIgnoreCase("false")) {
                            setElementCheck("inputFWUCheck" + label, true);
                        } else {
                            setElementCheck("inputFWUCheck" + label, false);
                        }
                    }

                    // Boot Page  : Label, Checkbox
                    for (int index = 0; index < mFirmwareData.getFirmwareBootPageList().size(); index++) {
                        FirmwarePage fp = (FirmwarePage) mFirmwareData.getFirmwareBootPageList().get(index);
                        String label = fp.getLabelBlock().toUpperCase();
                        String text = LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_BLOCK") + label + " [pid: " + fp.getPid() + "]";

                        // create a new item
                        newElm = createNewElement(label, text, mFirmwareData.protocol.toUpperCase());
                        divContainer.insertChild(newElm, previousNode);
                        // set check
                        if (fp.getDeveloper_only().equalsIgnoreCase("false")) {
                            setElementCheck("inputFWUCheck" + label, true);
                        } else {
                            setElementCheck("inputFWUCheck" + label, false);
                        }
                    }
                } else if (mFirmwareData.protocol.toUpperCase().contentEquals("1D-1.0")) {
                    divContainer.findElementsByTagName("div").forEach(devMode -> {
                        if (devMode.attributeValue("protocol").toUpperCase().contains("1D-1.0") ||
                                devMode.attributeValue("protocol").toUpperCase().contains("ALL")) {
                            devMode.putAttribute("class", "form-group row d-flex align-items-center");
                            devMode.putAttribute("style", "display");
                        } else {
                            divContainer.removeChild(devMode);
                        }
                    });
                } else {
                    divContainer.findElementsByTagName("div").forEach(devMode -> {
                        if (devMode.attributeValue("protocol").toUpperCase().contains("ALL")) {
                            devMode.putAttribute("class", "form-group row d-flex align-items-center");
                            devMode.putAttribute("style", "display");
                        } else {
                            divContainer.removeChild(devMode);
                        }
                    });
                }
            });
        }

        // This will hide the Zip install section
        mJxDocElement.findElementByClassName("container-fluid").ifPresent(divContainer -> {
            divContainer.findElementsByTagName("div").forEach(devMode -> {
                if (devMode.attributeValue("fileFormat").toUpperCase().contains("ZIP")) {
                    devMode.putAttribute("class", "hidden");
                    devMode.putAttribute("style", "display:none");
                }
            });
        });
    }

    /**
     * Reshapes the form for S37 data by the fileFormat attribute of each row div: rows marked ALL
     * or S37 are shown, rows with another non-empty format are hidden but stay in the page, and
     * rows with no format text are removed. The serial button gets S37 wording and the dialog
     * becomes 800 by 400.
     */
    private void refreshGuiS37() {

        // Set unique S37 phrases
        mJxElementBtnUpgradeViaRS232STD.innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_S37"));

        // Remove all undesired elements
        mJxDocElement.findElementByClassName("container-fluid").ifPresent(divContainer -> {
            divContainer.findElementsByTagName("div").forEach(devMode -> {
                    if (devMode.attributeValue("fileFormat").toUpperCase().contains("ALL") ||
                        devMode.attributeValue("fileFormat").toUpperCase().contains("S37")) {
                        devMode.putAttribute("class", "form-group row d-flex align-items-center");
                        devMode.putAttribute("style", "display");
                    } else {
                        if(devMode.attributeValue("fileFormat").toUpperCase().length() > 0) {
                            devMode.putAttribute("class", "hidden");
                            devMode.putAttribute("style", "display:none");
                        } else {
                            divContainer.removeChild(devMode);
                        }
                    }
            });
            mJDialogMain.setSize(800, 400);
        });
    }

    /**
     * Same rules as refreshGuiS37 with SWU as the shown format; the serial button gets SWU wording
     * and the dialog becomes 800 by 400.
     */
    private void refreshGuiSWU() {

        // Set unique SWU phrases
        mJxElementBtnUpgradeViaRS232STD.innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_SWU"));

        // Remove all undesired elements
        mJxDocElement.findElementByClassName("container-fluid").ifPresent(divContainer -> {
            divContainer.findElementsByTagName("div").forEach(devMode -> {
                if (devMode.attributeValue("fileFormat").toUpperCase().contains("ALL") ||
                        devMode.attributeValue("fileFormat").toUpperCase().contains("SWU")) {
                    devMode.putAttribute("class", "form-group row d-flex align-items-center");
                    devMode.putAttribute("style", "display");
                } else {
                    if(devMode.attributeValue("fileFormat").toUpperCase().length() > 0) {
                        devMode.putAttribute("class", "hidden");
                        devMode.putAttribute("style", "display:none");
                    } else {
                        divContainer.removeChild(devMode);
                    }
                }
            });
            mJDialogMain.setSize(800, 400);
        });
    }

    /**
     * Reshapes the form for ZIP packages by the protocol attribute: among ALL rows, only those
     * holding the load button, device title, package-update title, port title or serial button
     * stay visible; rows marked 1D-1.0 are hidden; all other rows are removed. The dialog becomes
     * 800 by 350.
     */
    private void refreshGuiZIP() {


        mJxElementBtnUpgradeViaRS232STD.innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_RS232"));
        mJxDocElement.findElementByClassName("container-fluid").ifPresent(divContainer -> {
            divContainer.findElementsByTagName("div").forEach(devMode -> {
                if(devMode.attributeValue("protocol").toUpperCase().contains("ALL")) {

                    // Show the div only if it contains one of the items used for Zip files,
                    // otherwise hide it.
                    boolean enableElementDisplay = devMode.findElementById("btnFWULoadDFWFile").isPresent() ||
                                                   devMode.findElementById("lblFWUDeviceTitle").isPresent() ||
                                                   devMode.findElementById("lblFWUPackageUpdateTitle").isPresent() ||
                                                   devMode.findElementById("lblFWUPortTitle").isPresent() ||
                                                   devMode.findElementById("btnFWUUpgradeViaRS232STD").isPresent();

                    if(enableElementDisplay) {
                        devMode.putAttribute("class", "form-group row d-flex align-items-center");
                        devMode.putAttribute("style", "display");
                    }
                    else {
                        devMode.putAttribute("style", "display:none");
                        devMode.putAttribute("class", "hidden");
                    }
                }
                else if(devMode.attributeValue("protocol").toUpperCase().contains("1D-1.0")) {
                    devMode.putAttribute("style", "display:none");
                    devMode.putAttribute("class", "hidden");
                }
                else {
                    divContainer.removeChild(devMode);
                }
            });
            mJDialogMain.setSize(800, 350);
        });
    }

    /**
     * Dispatches on usingFWFileType; with no data loaded its SmartException propagates to the
     * caller.
     */
    private void refreshGUI() throws Exception {
        switch(usingFWFileType()) {
            case "DFW":
                refreshGuiDFW();
            break;
            case "S37":
                refreshGuiS37();
            break;
            case "ZIP":
                refreshGuiZIP();
            break;
            case "SWU":
                refreshGuiSWU();
            break;
        }
    }

    /**
     * Fills the form from DFW data and enables what it supports. Texts and checkboxes come from
     * the file's flags first; for linear images the boot and application checkboxes are then
     * enabled or disabled by their block counts, and an empty block list also clears the matching
     * upgrade flag. Serial, USB and Ethernet buttons are enabled; remote Ethernet and the two
     * Ethernet image checkboxes depend on the file being DFX.
     */
    private void setupGuiDFW() {

        //////////////////////////////
        // Set text html elements
        setElementText(mJxElementInputLoadFile, mDfwFile.getName());
        setElementText(mJxElementLblDevice, mFirmwareData.deviceName);
        setElementText(mJxElementLblSwRelease, mFirmwareData.release);
        setElementText(mJxElementLblBootVersion, mFirmwareData.releaseBoot);
        setElementText(mJxElementLblPID, mFirmwareData.pid);

        // Set check elements
        setElementCheck(mJxElementInputCheckPID, mFirmwareData.checkPid);
        setElementCheck(mJxElementInputCheckBoot, mFirmwareData.sendBoot);
        setElementCheck(mJxElementInputCheckApp, mFirmwareData.sendApplication);
        setElementCheck(mJxElementInputCheckAppEth, mFirmwareData.sendImageBin);
        setElementCheck(mJxElementInputCheckBackupEth, mFirmwareData.sendBackupImageBin);

        //////////////////////////////
        // Linear image
        if (mFirmwareData.linear) {
            // Example: a linear file with 2 boot blocks and 0 application blocks leaves the boot
            // box enabled and checked, and the application box disabled and unchecked with
            // mIsAppUpgraded false.
            if (mFirmwareData.getBootNumBlock() > 0) {
                enableElement(mJxElementInputCheckBoot);
                setElementCheck(mJxElementInputCheckBoot, true);
            } else {
                disableElement(mJxElementInputCheckBoot);
                setElementCheck(mJxElementInputCheckBoot, false);
                mIsBootUpgraded = false;
            }
            if (mFirmwareData.getApplicationNumBlock() > 0) {
                enableElement(mJxElementInputCheckApp);
                setElementCheck(mJxElementInputCheckBoot, false);
            } else {
                disableElement(mJxElementInputCheckApp);
                setElementCheck(mJxElementInputCheckApp, false);
                mIsAppUpgraded = false;
            }
        }

        // Remove USB Option menu if the current file has been loaded is not Zip file
        mJxElementSelectPort.findElementsByTagName("option").forEach(optionElement -> {
            // A Usb recovery option left by an earlier ZIP load is removed, since it belongs to
            // ZIP packages.
            if(optionElement.attributeValue("value").equals("Usb")) {
                mJxElementSelectPort.removeChild(optionElement);
            }
        });

        enableElement(mJxElementSelectPort);
        enableElement(mJxElementBtnUpgradeViaUSB);
        enableElement(mJxElementBtnUpgradeViaRS232STD);
        enableElement(mJxElementBtnUpgradeViaRS232NonSTD);
        if (mFirmwareData.isDFX) {

            enableElement(mJxElementSelectHost);
            enableElement(mJxElementInputHost);
            enableElement(mJxElementBtnUpgradeViaEth);
            enableElement(mJxElementBtnRemoteUpgradeViaEth);

            // The Ethernet image checkboxes follow the DFX contents: a DFX with a main image but
            // no backup image enables only the first.
            if(mFirmwareData.dfxReader.getFileImageBin() != null) {
                enableElement(mJxElementInputCheckAppEth);
            } else {
                disableElement(mJxElementInputCheckAppEth);
            }

            if(mFirmwareData.dfxReader.getFileBackupBin() != null) {
                enableElement(mJxElementInputCheckBackupEth);
            } else {
                disableElement(mJxElementInputCheckBackupEth);
            }
        } else {
            // Plain DFW data can still go through startETH; remote upgrade and the Ethernet image
            // boxes need DFX contents.
            enableElement(mJxElementSelectHost);
            enableElement(mJxElementInputHost);
            enableElement(mJxElementBtnUpgradeViaEth);
            disableElement(mJxElementBtnRemoteUpgradeViaEth);
            disableElement(mJxElementInputCheckAppEth);
            disableElement(mJxElementInputCheckBackupEth);
        }
    }

    /**
     * Fills the form from S37 data, which carries release, PID and the PID-check flag but no
     * device or boot fields, and enables only the port list and the serial button; a Usb option
     * from an earlier ZIP load is removed.
     */
    private void setupGuiS37() {

        //////////////////////////////
        // Set text html elements
        setElementText(mJxElementInputLoadFile, mDfwFile.getName());
        setElementText(mJxElementLblSwRelease, mS37FirmwareData.release);
        setElementText(mJxElementLblPID, mS37FirmwareData.pid);

        // Set check elements
        setElementCheck(mJxElementInputCheckPID, mS37FirmwareData.checkPid);

        // Remove USB Option menu if the current file has been loaded is not Zip file
        mJxElementSelectPort.findElementsByTagName("option").forEach(optionElement -> {
            if(optionElement.attributeValue("value").equals("Usb")) {
                mJxElementSelectPort.removeChild(optionElement);
            }
        });

        enableElement(mJxElementSelectPort);
        enableElement(mJxElementBtnUpgradeViaRS232STD);
    }

    /**
     * Sets the file name and enables the port list, the serial button and the Ethernet host
     * controls, so SWU files can go through startRS232STD or startETH. The Usb option is not
     * touched here.
     */
    private void setupGuiSWU() {

        //////////////////////////////
        // Set text html elements
        setElementText(mJxElementInputLoadFile, mDfwFile.getName());

        enableElement(mJxElementSelectPort);
        enableElement(mJxElementBtnUpgradeViaRS232STD);

        // Ethernet upgrade
        {
            enableElement(mJxElementSelectHost);
            enableElement(mJxElementInputHost);
            enableElement(mJxElementBtnUpgradeViaEth);
        }
    }

    /**
     * Fills the form for a ZIP package: file and device names, package wording on the serial
     * button, and a single Usb recovery option, removed first so repeated ZIP loads do not add
     * duplicates. Only the port list and serial button are enabled; that button runs
     * startZipUSART.
     */
    private void setupGuiZIP() {

        //////////////////////////////
        // Set text html elements
        setElementText(mJxElementInputLoadFile, mDfwFile.getName());
        setElementText(mJxElementLblDevice, mZipFirmwareData.deviceName);
        mJxDocElement.findElementById("btnFWUUpgradeViaRS232STD").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("UPGRADE_FIRMWARE_OEM_UPGRADE_BUTTON"));
        });

        // Remove existing USB Option menu if the current file loaded is Zip file and add a new
        // USB Option menu, which will be used only for this displayed Zip file
        mJxElementSelectPort.findElementsByTagName("option").forEach(optionElement -> {
            if(optionElement.attributeValue("value").equals("Usb")) {
                mJxElementSelectPort.removeChild(optionElement);
            }
        });
        addSelectOption(mJxElementSelectPort, "Usb", LRes.getString("FIRMWARE_UPGRADE_LBL_RECOVERY_PORT"), false);

        enableElement(mJxElementSelectPort);
        enableElement(mJxElementBtnUpgradeViaRS232STD);
    }

    /**
     * Same dispatch as refreshGUI and run after it, so values land in rows that are still present.
     */
    private void setupGUI() throws Exception{
        switch(usingFWFileType()) {
            case "DFW":
                setupGuiDFW();
            break;
            case "S37":
                setupGuiS37();
            break;
            case "ZIP":
                setupGuiZIP();
            break;
            case "SWU":
                setupGuiSWU();
            break;
        }
    }

    /**
     * Create a new item with HTML
     * @param id ID of new item
     * @param text Content of new item
     * @param protocol Protocol of new item
     * @return a new element
     */
    private Element createNewElement(String id, String text, String protocol) {
        // Builds a checkbox row shaped like the page's static rows: a div marked
        // *ngIf=developerMode with the row classes and the given protocol attribute, holding a
        // label column and an input column. The checkbox id is inputFWUCheck plus the upper-cased
        // id, so VERSION gives inputFWUCheckVERSION. The protocol attribute lets refreshGuiDFW's
        // filters treat the row like the others. Needs mJxDocument.
        Element elmNewUF = mJxDocument.createElement("div");
        elmNewUF.putAttribute("*ngIf", "developerMode");
        elmNewUF.putAttribute("class", "form-group row d-flex align-items-center");
        elmNewUF.putAttribute("protocol", protocol);

        Element elmNewDivLbl = mJxDocument.createElement("div");
        elmNewDivLbl.putAttribute("class", "col-4 col-form-label text-right");
        Element elmLbl = mJxDocument.createElement("label");
        elmLbl.textContent(text);
        elmNewDivLbl.appendChild(elmLbl);

        Element elmNewDivInput = mJxDocument.createElement("div");
        elmNewDivInput.putAttribute("class", "col-8");
        Element elmInput = mJxDocument.createElement("input");
        elmInput.putAttribute("type", "checkbox");
        elmInput.putAttribute("value", "");
        elmInput.putAttribute("id", "inputFWUCheck" + id.toUpperCase());
        elmNewDivInput.appendChild(elmInput);

        elmNewUF.appendChild(elmNewDivLbl);
        elmNewUF.appendChild(elmNewDivInput);

        return elmNewUF;
    }

    /**
     * Get the child node that contains the passed element
     * @param parent Parent node of where the element is located
     * @param element Element whose child node is to be searched
     * @return the result child node
     */
    private Node getChildNodeByElement(Element parent, Element element) {
        // Returns the first direct child of parent whose subtree holds an element with the same id
        // as element, or null when either argument is null or no child matches. XPaths are printed
        // to standard output for each child checked.
        if (parent == null || element == null) {
            return null;
        }

        for (Node node : parent.children()) {
            System.out.print("node.xPath = " + node.xPath());
            System.out.print("elem.xPath = " + element.xPath());
            if (node.findElementById(element.attributeValue("id")).isPresent()) {
                System.out.print("return " + node.xPath());
                return node;
            }
        }
        System.out.print("return NULL");
        return null;
    }

    /**
     * Callback to handle Close button pressed
     *
     * @param evt
     */
    private void jButtonCloseActionPerformed(ActionEvent evt) {
        // The Swing Close button closes with RET_CANCEL, like the page's own button.
        doClose(RET_CANCEL);
    }

    /**
     * Enable an HTML element
     *
     * @param element
     */
    private void enableElement(Element element) {
        // Buttons are recognised by button appearing in the element's XPath; their class attribute
        // is replaced outright with the enabled button style, dropping any other classes. Removing
        // the disabled attribute is what isElementEnable checks.
        if (element == null) {
            return;
        }
        String xPath = element.xPath();
        if(xPath.contains("button")) {
            element.putAttribute("class", "btn btn-outline-warning btn-lg");
        }
        element.removeAttribute("disabled");
    }

    /**
     * Disable an HTML element
     *
     * @param element
     */
    private void disableElement(Element element) {
        // Mirror of enableElement: buttons get the disabled style class, and every element gets an
        // empty disabled attribute, whose presence alone marks it disabled.
        if (element == null) {
            return;
        }
        String xPath = element.xPath();
        if(xPath.contains("button")) {
            element.putAttribute("class", "btn btn-outline-warning btn-lg disabled");
        }
        element.putAttribute("disabled", "");
    }

    /**
     * Check if an HTML element is enabled
     *
     * @param element
     * @return true if the element is enabled
     */
    private boolean isElementEnable(Element element) {
        // Null counts as disabled; otherwise the element is enabled while it has no disabled
        // attribute.
        if (element == null) {
            return false;
        }
       return !element.hasAttribute("disabled");
    }

    /**
     * Set text for a html element
     *
     * @param element Element to set text
     * @param text Text to input
     */
    private void setElementText(Element element, String text) {
        // Writes text by element kind, judged from the XPath: text inputs get their value, labels
        // their text content, and anything else is left as it is. Example: a checkbox input
        // matches neither branch and is untouched.
        if (element == null) {
            return;
        }

        String xPath = element.xPath();
        if(xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("text")) {
            ((InputElement)element).value(text);
        }
        else if(xPath.contains("label")) {
            element.textContent(text);
        }
    }

    /**
     * Get current text of a html element
     *
     * @param element Element to get text
     * @return text of the element
     */
    private String getElementText(Element element) {
        // Reads text by the same rules as setElementText; null or any other element kind gives an
        // empty string.
        if (element == null) {
            return "";
        }
        String text = "";
        String xPath = element.xPath();
        if(xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("text")) {
            text = ((InputElement)element).value();
        }
        else if(xPath.contains("label")) {
            text = element.textContent();
        }
        return text;
    }

    /**
     * Check or uncheck an HTML Checkbox element
     *
     * @param elementId Id of element to set check
     * @param isCheck Check status: true: check; false: uncheck
     */
    private void setElementCheck(String elementId, boolean isCheck) {
        // Finds the checkbox by id from the current root; no root or no such id does nothing.
        if (mJxDocElement == null) {
            return;
        }
        mJxDocElement.findElementById(elementId).ifPresent(consumer -> setElementCheck(consumer, isCheck));
    }

    /**
     * Check or uncheck an HTML Checkbox element
     *
     * @param element Element to set check
     * @param isCheck Check status: true: check; false: uncheck
     */
    private void setElementCheck(Element element, boolean isCheck) {
        // Only checkbox inputs change; other elements are ignored.
        if (element == null) {
            return;
        }
        String xPath = element.xPath();
        if(xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("checkbox")) {
            if(isCheck) {
                ((InputElement)element).check();
            }
            else {
                ((InputElement)element).uncheck();
            }
        }
    }

    /**
     * Get the check status of a checkbox element
     *
     * @param elementId Id of element to get check status
     * @return true if the element is checked
     */
    private boolean getElementCheck(String elementId) {
        // A missing root or id reads as unchecked.
        if (mJxDocElement == null) {
            return false;
        }
        Optional<Element> elm = mJxDocElement.findElementById(elementId);
        if(elm == null || !elm.isPresent()) {
            return false;
        }
        return getElementCheck(elm.get());
    }

    /**
     * Get the check status of a checkbox element
     *
     * @param element Element to get check status
     * @return true if the element is checked
     */
    private boolean getElementCheck(Element element) {
        // Reads as checked only for an input that is a checkbox and is checked; non-inputs and
        // other input types give false.
        if (element == null) {
            return false;
        }
        String xPath = element.xPath();
        if(xPath.contains("input")) {
            InputElement inputElm = (InputElement)element;
            if(inputElm.isCheckbox()) {
                return inputElm.isChecked();
            }
        }
        return false;
    }

    /**
     * Add a select option to the select element
     *
     * @param element Select element
     * @param val Contentent of option's value
     * @param text Content of option's text
     * @param defaultSelection true if the current added option is pre selected
     */
    private void addSelectOption(Element element, String val, String text, Boolean defaultSelection) {
        // Appends an option at the end of a select element with the given value and text, and
        // selects it when defaultSelection is true. In a single-choice select, selecting a later
        // option deselects the earlier one, so the last preselected option wins.
        if (element == null) {
            return;
        }

        SelectElement selectElement = ((SelectElement)element);
        OptionElement opt = (OptionElement)mJxDocument.createElement("option");

        opt.putAttribute("value", val);
        opt.textContent(text);
        selectElement.appendChild(opt);

        if(defaultSelection)
        {
            opt.select();
        }
    }

    /**
     * To show or hide the Baudrate selection depending on the selected COM Port
     */
    private void selectPortOptionClick() {
         // Shows or hides the baudrate row for the selected port, but only while a ZIP file is
         // loaded; for other types nothing changes. Every exception is swallowed, including the
         // SmartException from usingFWFileType when no file is loaded, so an early call just does
         // nothing.
         try
          {
            SelectElement selectElement = (SelectElement) mJxElementSelectPort;
            selectElement.options().forEach(optionElement -> {
                try {
                    // Check COM port
                    if (optionElement.isSelected()) {
                        String val = optionElement.attributeValue("value");
                        String text = optionElement.textContent();

                        // Update Baudrate on select Zip Port
                        if (usingFWFileType().equals("ZIP")) {
                            // An option's value equals its text only for a port with no detected
                            // device, because filling the port select replaces the text of
                            // detected ports with the device's name and connection. So the
                            // baudrate row is shown for undetected ports only. It stays hidden
                            // for detected devices and for the "Usb" recovery option. This has an
                            // effect only while a ZIP file is loaded.
                            if (val.equals(text)) {
                                mJxDocElement.findElementById("divFWUBaudrate").ifPresent(divSelectBaudrateElement -> {
                                    divSelectBaudrateElement.putAttribute("class", "form-group row d-flex align-items-center");
                                    divSelectBaudrateElement.putAttribute("style", "display");
                                });
                            } else {
                                mJxDocElement.findElementById("divFWUBaudrate").ifPresent(divSelectBaudrateElement -> {
                                    divSelectBaudrateElement.putAttribute("style", "display:none");
                                    divSelectBaudrateElement.putAttribute("class", "hidden");
                                });
                            }
                        }
                    }
                } catch (Exception e2) {
                }
            });
        } catch (Exception e1) {
         }
    }

    /**
     * Get the path to repository config on the system
     *
     * @return Path to repository config
     */
    private String getConfigRepositoryPath(){
        // Application data folder with backslashes turned into forward slashes and the config
        // repository sub-path appended, ending in a slash.
        String path = AppDataProps.get().getAppDataPath()
                .replace("\\", "/")
                .concat("/datalogic-aladdin/assets/data/ConfigRepository/");
        log.debug("path: " + path);
        return path;
    }

    /**
     * Check if the firmware config for a device exists in the repository
     *
     * @param deviceNameInRepository Name of the device in the repository
     * @return true if the config exists
     */
    private boolean checkConfigFirmwareExisted(String deviceNameInRepository) {
        // True when the repository folder exists and holds an entry whose name equals the given
        // name ignoring case; false when the folder does not exist or no entry matches.
        File file = new File(getConfigRepositoryPath());
        if (file.exists()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                if(children[i].equalsIgnoreCase(deviceNameInRepository)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates the HID finder with callbacks that set mPidHidString when a device is found and
     * clear it when it is lost, then suspends searching at once; startUSBHID resumes it when
     * needed. A failure while creating it is shown and leaves the field null.
     */
    private void initHID() {
        try {
            mUsbHIDTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
                @Override
                public void hidFound(String pid) {
                    log.debug("hidFound: " + pid);
                    mPidHidString = pid;
                }

                @Override
                public void hidLose() {
                    log.debug("hidLose");
                    mPidHidString = null;
                }
            });
            mUsbHIDTask.setSuspendFind(true);
        } catch (Exception t) {
            JException.showException(t);
        }
    }

    /**
     * Scan Ip using many diffrent methods to find available IPs
     * on the system
     */
    private void scanIp()
    {
        // Runs discovery on its own thread, one pass then a one-second pause while mIsIpScanning
        // stays true. A pass tries a TCP search, a UDP search and an mDNS search, appending each
        // address found to the host select. The loop ends after a pass in which TCP or UDP found
        // anything, or at the next check once mIsIpScanning is cleared; mDNS results alone keep it
        // going. An exception ends the thread after printing.
        Thread scanSocketTask = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    while(mIsIpScanning) {
                        boolean bExit = false;

                        // TCP Socket
                        List<String> ipList = new ArrayList<String>();
                        HHRSocket.searchSyncByTCPSocket(ipList);
                        // A TCP hit marks the pass as final even when every address in it was
                        // skipped.
                        if (!ipList.isEmpty())
                        {
                            for (String ip : ipList)
                            {
                                // Addresses starting with 0. are skipped; any other TCP result
                                // also clears mIsIpScanning.
                                if(!ip.startsWith("0."))
                                {
                                    mIsIpScanning = false;
                                    System.out.println("[scanIP] ip: "+ip);
                                    if(mJxElementSelectHost != null) {
                                        addSelectOption(mJxElementSelectHost, ip, ip, false);
                                    }
                                }
                            }
                            bExit = true;
                        }

                        // UDP Socket
                        List<String> udpInfoList = new ArrayList<String>();
                        HHRSocket.searchSyncByUDPSocket(udpInfoList);
                        if (!udpInfoList.isEmpty())
                        {
                            for (String info : udpInfoList)
                            {
                                // Each UDP entry is split on colons; entries whose first field
                                // matches the expected subservice name have their second field
                                // turned into an address by HHRSocket.getIp.
                                String[] params = info.split(":");
                                if(params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice1))
                                {
                                    String ip = HHRSocket.getIp(params[1]);
                                    if(mJxElementSelectHost != null) {
                                        addSelectOption(mJxElementSelectHost, ip, ip, false);
                                    }
                                }
                            }
                            bExit = true;
                        }

                        // mDNS
                        List<String> mDNSInfoList = new ArrayList<String>();
                        List<DeviceId> mDNSInfoListUpdated = new ArrayList<DeviceId>();
                        HHRSocket.searchDeviceByMDNS(mDNSInfoList, mDNSInfoListUpdated);
                        if (mDNSInfoList.isEmpty()) {
                            System.out.println("-- DEVICE IS NOT FOUND WITH mDNS on ssh --");
                        } else {
                            for (String ip : mDNSInfoList) {
                                // mDNS addresses are checked against mSelectHostList and recorded
                                // there, so repeated passes add each address once.
                                if (mJxElementSelectHost != null && mSelectHostList != null && !mSelectHostList.contains(ip)) {
                                    addSelectOption(mJxElementSelectHost, ip, ip, false);
                                    mSelectHostList.add(ip);
                                }
                            }
                        }

                        // mDNS
                        if (mDNSInfoListUpdated.isEmpty()) {
                            System.out.println("-- DEVICE IS NOT FOUND WITH mDNS on datalogicscanner --");
                        } else {
                            for (DeviceId id : mDNSInfoListUpdated) {
                                // Device entries are turned into addresses from their connection
                                // line; a null address is skipped.
                                String ip = HHRSocket.getIpByConnectionLine(id.getConnectionLine());
                                if (ip != null && mJxElementSelectHost != null && mSelectHostList != null && !mSelectHostList.contains(ip)) {
                                    addSelectOption(mJxElementSelectHost, ip, ip, false);
                                    mSelectHostList.add(ip);
                                }
                            }
                        }

                        if (bExit)
                        {
                            break;
                        }

                        Thread.sleep(1000);
                    }
                }
                catch (Exception x)
                {
                    x.printStackTrace();
                }
            }
        };
        scanSocketTask.start();
    }

    private boolean isETH() {
        // True when mPortString begins with ETHERNET. startETH stores a connection line from
        // HHRSocket.getConnectionLineByIp there, while the serial start methods store the selected
        // option's port name.
        return mPortString.startsWith("ETHERNET");
    }

    /**
     * Start Upgrade Via Remote Ethernet
     */
    private void startETHRemote() {

        // Remote Ethernet upgrade of DFX data on a worker: find the address, prepare the device
        // over a command connection, upload the three DFX images by FTP, then wait for the
        // device's verdict. Only setupGuiDFW with DFX data enables this button. The progress
        // monitor is stopped in finally whatever the outcome.
        mSelectedPortType = PORT_TYPE.ETHERNET_REMOTE;
        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                mIsIpScanning = false;
                mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
                try {

                    // A typed host wins; otherwise the selected host option's value is resolved
                    // through HHRSocket.getIp. When neither gives an address, a warning is shown
                    // and the run ends.
                    mIPString = getElementText(mJxElementInputHost);
                    if(mIPString.isEmpty())
                    {
                        //for select
                        SelectElement selectElement = (SelectElement) mJxElementSelectHost;
                        selectElement.options().forEach(optionElement -> {
                            if (optionElement.isSelected())
                            {
                                // Port String is the value of IP
                                mIPString = optionElement.attributeValue("value");

                                // Find real IP
                                mIPString = HHRSocket.getIp(mIPString);
                            }
                        });
                    }

                    if (StringUtils.isEmpty(mIPString)) {
                        if(!mProgressMonitor.isStopped())
                        {
                            ProgressUtil.stopMonitor(mProgressMonitor);
                            JOptionPane.showMessageDialog(mJDialogMain, LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL"), mJDialogMain.getTitle(), JOptionPane.WARNING_MESSAGE);
                        }
                        return null;
                    }

                    // The connection line for the address serves both the command session and the
                    // later wait for the result.
                    String connectionLine = HHRSocket.getConnectionLineByIp(mIPString);

                    // Open connection
                    Connection con = Connection.get(connectionLine);
                    // Waits one second after opening the connection before the first command.
                    Thread.sleep(1000);

                    // PID sent with the join command: 0 when PID checking is off, otherwise the
                    // file's PID with a 0x or 0X prefix removed, so 0x12AB becomes 12AB.
                    String pidToCheck = "0";
                    if(mFirmwareData.checkPid) {
                        pidToCheck = mFirmwareData.pid;
                        pidToCheck = pidToCheck.replace("0x", "");
                        pidToCheck = pidToCheck.replace("0X", "");
                    }

                    // Disable log auto detect
                    con.sendReceive("$+$!");

                    // send start send
                    String rx = con.sendReceive("$S");
                    // Each command must be answered with a reply starting $>; a missing or
                    // different reply ends the run through stopUpgrade, whose SmartException the
                    // catch below shows.
                    if (rx == null || !rx.startsWith("$>")) {
                        con.close();
                        ProgressUtil.stopMonitor(mProgressMonitor);
                        stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + mFirmwareData.pid);
                        return null;
                    }

                    // Join device
                    rx = con.sendReceive("$e1" + pidToCheck);
                    if (rx == null || !rx.startsWith("$>")) {
                        con.sendReceive("$R"); // reset device
                        con.close();
                        ProgressUtil.stopMonitor(mProgressMonitor);
                        stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + mFirmwareData.pid);
                        return null;
                    }
                    // The command connection is closed and one second passes before the FTP upload
                    // starts.
                    con.close();
                    Thread.sleep(1000);

                    // Upload file
                    String user = ARes.getString("usernameFTP", "");
                    // Credentials come from ARes with empty defaults; the backup image, main image
                    // and S37 file are uploaded in that order, each under the name the DFX reader
                    // gives it.
                    String password = ARes.getString("passwordFTP", "");
                    FTPUploader ftpUploader = new FTPUploader(mIPString, user, password);
                    ftpUploader.uploadFile(mFirmwareData.dfxReader.getFileBackupBin(), mFirmwareData.dfxReader.getNameBackupBin(), "");
                    ftpUploader.uploadFile(mFirmwareData.dfxReader.getFileImageBin(), mFirmwareData.dfxReader.getNameImageBin(), "");
                    ftpUploader.uploadFile(mFirmwareData.dfxReader.getFileS37(), mFirmwareData.dfxReader.getNameS37(), "");
                    ftpUploader.disconnect();

                    mProgressMonitor.setCurrent(LRes.getString("UPGRADE_WAIT_RESTART_FIRMWARE_LABEL"));

                    boolean ok = true;
                    con = Connection.get(connectionLine);

                    long time = System.currentTimeMillis();
                    // Waits up to 4 × 60 × 1000 = 240000 ms, four minutes, polling every 250 ms;
                    // $P means success, $F failure, and a stop by the user also ends the wait.
                    long timeout = 4 * 60 * 1000;
                    ok = false;
                    while (System.currentTimeMillis() - time < timeout && !mProgressMonitor.isStopped() && !ok) {
                        // A null command reads whatever the device sent without sending anything.
                        String response = con.sendReceive((String) null); // get $P and $F
                        if (response != null) {
                            if (response.equals("$P")) {
                                ok = true;
                                break;
                            }
                            if (response.equals("$F")) {
                                ok = false;
                                break;
                            }
                        }
                        Thread.sleep(250);
                    }
                    con.close();
                    // No result dialog appears when the user stopped the monitor; otherwise
                    // success or failure is reported.
                    if (!mProgressMonitor.isStopped()) {
                        if (ok) {
                            JOptionPane.showMessageDialog(mJDialogMain, LRes.getString("UPGRADE_OK_FIRMWARE_LABEL"), mJDialogMain.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(mJDialogMain, LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"), mJDialogMain.getTitle(), JOptionPane.ERROR_MESSAGE);
                        }
                    }

                } catch (Exception x) {
                    ProgressUtil.stopMonitor(mProgressMonitor);
                    JException.showException(mJDialogMain, x);
                } finally {
                    ProgressUtil.stopMonitor(mProgressMonitor);
                }
                return null;
            }
        };
        worker.start();
    }

    /**
     * Start Upgrade Via Ethernet
     */
    private void startETH() {
        // Remember the selected port type
        mSelectedPortType = PORT_TYPE.ETHERNET;
        // Ethernet upgrade on a worker. The address comes from the typed host or the selected
        // option; if it answers, the device is upgraded with a reset. If not, SWU runs end with a
        // not-found warning, while other types look for a unit in recovery at a configured static
        // address for up to 50 seconds and upgrade it without reset. The final address becomes the
        // connection line in mPortString before startUpgrade(false, withReset, true).
        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {

                mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
                try {
                    mIsIpScanning = false;

                    boolean withReset = true;

                    mIPString = getElementText(mJxElementInputHost);
                    if(mIPString.isEmpty())
                    {
                        //for select
                        SelectElement selectElement = (SelectElement) mJxElementSelectHost;
                        selectElement.options().forEach(optionElement -> {
                            if (optionElement.isSelected())
                            {
                                // Port String is the value of IP
                                mIPString = optionElement.attributeValue("value");

                                // Find real IP
                                mIPString = HHRSocket.getIp(mIPString);
                            }
                        });
                    }
                    System.out.print("[startETH] ip = "+mIPString);
                    // mIPString keeps the chosen address, while mUsedIPString is cleared when the
                    // probe fails and may be replaced by the static address.
                    mUsedIPString = mIPString;

                    // Is the device in ipscan loop?
                    if (!StringUtils.isEmpty(mUsedIPString)) {
                        // Test if the expected device is answering
                        Connection c = null;
                        try {
                            // Probe: connect to the address and, for DFW files, wait a second and
                            // send a command, treating an empty reply as no device. Any exception
                            // also clears the address, closing the connection if it was opened.
                            mPortString = HHRSocket.getConnectionLineByIp(mUsedIPString);
                            c = Connection.get(mPortString);
                            if(usingFWFileType().contentEquals("DFW")) {
                                Thread.sleep(1000);
                                String resp = c.sendReceive("$+$!");
                                if (StringUtils.isEmpty(resp)) {
                                    mUsedIPString = "";
                                }
                            }
                            c.close();
                        } catch (Exception x) {
                            log.debug(x.getMessage());
                            mUsedIPString = "";
                            if (c != null) {
                                c.close();
                            }
                        }
                    }

                    if (StringUtils.isEmpty(mUsedIPString)) {
                        // SWU files skip the recovery mode check
                        if(usingFWFileType().contentEquals("SWU")) {
                            withReset = true;
                        }
                        else
                        {
                            // check if the unit is in recovery mode
                            withReset = false;
                            mProgressMonitor.setCurrent(LRes.getString("FIRMWARE_ETH_RECOVER"));
                            // Recovery search: every 50 ms for up to 50 × 1000 ms, or until the
                            // user stops, a socket to the static address is sent an echo frame,
                            // and a reply from which DeviceFrame.getPID extracts a PID adopts that
                            // address. Errors are logged and polling goes on.
                            long time = System.currentTimeMillis();
                            long timeout = 50 * 1000;
                            String staticIp = ARes.getString("staticIpAddress", "192.168.187.31");
                            String conLine = HHRSocket.getConnectionLineByIp(staticIp);
                            log.debug("test connection to "+staticIp);
                            while (System.currentTimeMillis() - time < timeout && !mProgressMonitor.isStopped()) {
                                try {
                                    Connection con = HHRSocket.getHHRSocket(conLine, 100);
                                    con.sendBytes(HostFrame.ECHO_B);
                                    byte[] b = con.receive();
                                    if (b.length > 0) {
                                        byte[] pid = DeviceFrame.getPID(b);
                                        if (pid != null) {
                                            mUsedIPString = staticIp;
                                            break;
                                        }
                                    }
                                } catch (Exception x) {
                                    log.error(x.getMessage());
                                }
                                Thread.sleep(50);
                            }
                        }
                    }

                    if (StringUtils.isEmpty(mUsedIPString)) {
                        if(!mProgressMonitor.isStopped())
                        {
                            ProgressUtil.stopMonitor(mProgressMonitor);
                            JOptionPane.showMessageDialog(mJDialogMain, LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL"), mJDialogMain.getTitle(), JOptionPane.WARNING_MESSAGE);
                        }
                        return null;
                    }

                    // initialize the port using dat format
                    mPortString = HHRSocket.getConnectionLineByIp(mUsedIPString);
                    // Refuses an empty line or one containing SELECT in any case.
                    if (mPortString == null || mPortString.isEmpty() || mPortString.toUpperCase().contains("SELECT")) {
                        throw new Exception("Please select a port connection !");
                    }

                    System.out.print("[startETH] mPortString = "+mPortString);

                    // Start upgrade
                    startUpgrade(false, withReset, true);

                } catch (Exception x) {
                    ProgressUtil.stopMonitor(mProgressMonitor);
                    JException.showException(mJDialogMain, x);
                } finally {
                    ProgressUtil.stopMonitor(mProgressMonitor);
                }
                return null;
            }
        };
        worker.start();
    }

    /**
     * Start Upgrade Via Non STD RS232
     */
    private void startRS232NonSTD() {

        // Serial upgrade with withReset false, so the linear routines call resetDevice with
        // skipAutodetect true and withReset false while the user follows the help text shown on
        // the monitor. The port is the selected option's value; the empty placeholder or a value
        // containing SELECT stops with an error.
        mSelectedPortType = PORT_TYPE.RS232_NON_STD;
        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                mIsIpScanning = false;
                mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
                mProgressMonitor.setCurrent(LRes.getString("FIRMWARE_NORS232_HELP"));
                try {
                    // Select a port
                    SelectElement selectElement = (SelectElement) mJxElementSelectPort;
                    selectElement.options().forEach(optionElement -> {
                        if (optionElement.isSelected())
                        {
                            mPortString = optionElement.attributeValue("value");
                        }
                    });

                    if (mPortString == null || mPortString.isEmpty() || mPortString.toUpperCase().contains("SELECT")) {
                        throw new Exception("Please select a port connection !");
                    }

                    // Start upgrade
                    startUpgrade(false, false, false);

                } catch (Exception x) {
                    ProgressUtil.stopMonitor(mProgressMonitor);
                    JException.showException(mJDialogMain, x);
                } finally {
                    ProgressUtil.stopMonitor(mProgressMonitor);
                }
                return null;
            }
        };
        worker.start();
    }

    /**
     * USB-COM start: sends a command over the selected port at fixed settings, so port COM4 gives
     * the line RS232:COM4:115200:N:8:1, with the command chosen by isMuseo of the DFW data; then
     * it waits in 500 ms steps until the HID finder reports a PID and upgrades over HID with
     * reset. A user stop during the wait ends the run.
     */
    private void startUSBCOM() {
        mSelectedPortType = PORT_TYPE.USB_COM;
        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                mIsIpScanning = false;
                mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
                try {
                    mProgressMonitor.setCurrent(LRes.getString("FIRMWARE_USBCOM_WAIT_HID"), 0);
                    // Issue a reset
                    String connectionLine = "RS232:" + mPortString + ":115200:N:8:1";
                    Connection connection = Connection.get(connectionLine);
                    String command = "";
                    if (mFirmwareData.isMuseo) {
                        command = "$S,i";
                    }
                    else {
                        command = "$?#G1";
                    }
                    connection.sendReceive(command);

                    while (mPidHidString == null) {
                        if (mProgressMonitor.isStopped()) {
                            return null;
                        }
                        Thread.sleep(500);
                    }
                    if (mPidHidString != null) {
                        startUpgrade(true, true, false);
                    }

                } catch (Exception x) {
                    ProgressUtil.stopMonitor(mProgressMonitor);
                    JException.showException(mJDialogMain, x);
                } finally {
                    ProgressUtil.stopMonitor(mProgressMonitor);
                }

                return null;
            }
        };
        worker.start();
    }

    /**
     * Standard serial upgrade with reset, used for DFW, S37 and SWU files: the selected option's
     * value becomes mPortString, an empty or SELECT value is refused, then startUpgrade(false,
     * true, false) runs on the worker.
     */
    private void startRS232STD() {

        // Remember the selected port type
        mSelectedPortType = PORT_TYPE.RS232_STD;
        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                mIsIpScanning = false;
                mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
                try {
                    // Select a port
                    SelectElement selectElement = (SelectElement) mJxElementSelectPort;
                    selectElement.options().forEach(optionElement -> {
                        if (optionElement.isSelected())
                        {
                            mPortString = optionElement.attributeValue("value");
                        }
                    });

                    if (mPortString == null || mPortString.isEmpty() || mPortString.toUpperCase().contains("SELECT")) {
                        throw new Exception("Please select a port connection !");
                    }

                    // Start upgrade
                    startUpgrade(false, true, false);

                } catch (Exception x) {
                    ProgressUtil.stopMonitor(mProgressMonitor);
                    JException.showException(mJDialogMain, x);
                } finally {
                    ProgressUtil.stopMonitor(mProgressMonitor);
                }
                return null;
            }
        };
        worker.start();
    }

    /**
     * USB HID upgrade. HID searching is resumed on the calling thread before the worker starts, so
     * the finder can report a device while the user follows the help. The worker picks a help text
     * for a non-blank reset_label, a Museo device with its image, or the default, then polls
     * mPidHidString every 500 ms until a PID arrives or the user stops. upgradeBlock suspends
     * searching again. DFW is the only type that enables this button.
     */
    private void startUSBHID() {

        mIsIpScanning = false;
        // Remember the selected port type
        mSelectedPortType = PORT_TYPE.USB_HID;
        mUsbHIDTask.setSuspendFind(false); // start detection

        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
                try {
                    if(StringUtils.isNotBlank(mFirmwareData.reset_label))
                    {
                        mProgressMonitor.setCurrent(LRes.getString("FIRMWARE_USB_HELP2"));
                    }
                    else if (mFirmwareData.isMuseo) {
                        String helptext = LRes.getString("FIRMWARE_USB_CABLE_RESET_HELP");
                        mProgressMonitor.img = new ImageIcon(JUtil.getFirmware_Upgrade());
                        // The Museo branch starts the upgrade itself and returns, after stopping
                        // its help monitor.
                        if(mPidHidString == null) {
                            mProgressMonitor.setCurrent(helptext);
                        }

                        while (mPidHidString == null) {
                            if (mProgressMonitor.isStopped()) {
                                return null;
                            }
                            Thread.sleep(500);
                        }

                        if (mPidHidString != null) {
                            ProgressUtil.stopMonitor(mProgressMonitor);
                            startUpgrade(true, true, false);
                        }
                        return null;
                    } else {
                        mProgressMonitor.setCurrent(LRes.getString("FIRMWARE_USB_HELP"));
                    }

                    while (mPidHidString == null) {
                        if (mProgressMonitor.isStopped()) {
                            ProgressUtil.stopMonitor(mProgressMonitor);
                            return null;
                        }
                        Thread.sleep(500);
                    }

                    startUpgrade(true, true, false);

                } catch (Exception x) {
                    JException.showException(mJDialogMain, x);
                } finally {
                    // The monitor is stopped and dropped whatever the outcome.
                    ProgressUtil.stopMonitor(mProgressMonitor);
                    mProgressMonitor = null;
                }
                return null;
            }
        };
        worker.start();
    }

    /**
     * ZIP upgrade through an external updater program: checks the port, builds the command line,
     * runs it, and follows its standard output to a result. The catch shows any failure; finally
     * destroys the process and stops the monitor. A success sets mCompletedUpdate and shows a
     * yes/no dialog. mPortString and mPortStringHtml keep the selected option's value and text.
     */
    private void startZipUSART() {

        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                // Disable ip scanning
                mIsIpScanning = false;

                JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
                monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_OEM_WAIT_FW_UPGRADING"));

                Process process = null;
                boolean bIsOK = false;

                try
                {
                    // Select a port
                    SelectElement selectElement = (SelectElement)mJxElementSelectPort;
                    selectElement.options().forEach(optionElement -> {
                        if (optionElement.isSelected())
                        {
                            mPortString = optionElement.attributeValue("value");
                            mPortStringHtml = optionElement.textContent();
                        }
                    });

                    // Refuses the placeholder, whose value is empty, and any value containing
                    // SELECT.
                    if (mPortString == null || mPortString.isEmpty() || mPortString.toUpperCase().contains("SELECT"))
                    {
                        throw new Exception(LRes.getString("UPGRADE_FIRMWARE_OEM_SELECT_PORT_CONNECTION"));
                    }

                    // Check if the selected connection is using, next show the error message to users
                    List deviceList = DeviceManagerList.get().getDeviceManagerList();
                    for(int i = 0; i < deviceList.size(); i++) {
                        DeviceManager deviceManager = (DeviceManager)deviceList.get(i);
                        Connection connection = deviceManager.getConnection();
                        String connectionLine = connection.getConnectionLine();

                        // The selected port name is compared with each field of the connection
                        // line, so "COM1" is refused only while a connection uses "COM1" itself.
                        if(List.of(connectionLine.split(":")).contains(mPortString)) {
                            throw new Exception(LRes.getString("UPGRADE_FIRMWARE_OEM_CHECK_PORT_USING"));
                        }
                    }

                    // Check Package update
                    boolean checkInputFWUPackageUpdate = false;
                    // The package-update box is read when the page has it; otherwise it counts as
                    // unchecked.
                    if(mJxElementInputFWUPackageUpdate != null) {
                        checkInputFWUPackageUpdate = getElementCheck(mJxElementInputFWUPackageUpdate);
                    }

                    // Settings
                    List<String> commandBasicUpdater = new ArrayList<>();
                    // Command layout: the updater under the working directory, -i and the port
                    // value, optional -b settings, -p and the file path, optional -t pkg.
                    commandBasicUpdater.add(System.getProperty("user.dir") + "/BasicUpdater/BasicUpdater.exe");
                    commandBasicUpdater.add("-i");
                    commandBasicUpdater.add(mPortString);

                    if(!mPortString.equals("Usb")) {
                        // Update Baudrate
                        if(mPortString.equals(mPortStringHtml)) {
                            // Value equal to text means no detected device, so the user's baudrate
                            // choice is sent with fixed 8 0 1 settings: picking 115200 gives -b
                            // 115200 8 0 1. The Usb recovery option gets no -b at all.
                            mJxDocElement.findElementById("selectFWUBaudrate").ifPresent(selectFWUBaudrateElement -> {
                                SelectElement selectElementBaudrate = ((SelectElement)selectFWUBaudrateElement);
                                selectElementBaudrate.options().forEach(optionElement -> {
                                    if (optionElement.isSelected())
                                    {
                                        mBaudrateHtml = optionElement.textContent();
                                        commandBasicUpdater.add("-b");
                                        commandBasicUpdater.add(mBaudrateHtml + " 8 0 1");
                                    }
                                });
                            });
                        } else {
                            // Use the port settings of the detected device
                            if (mDetectedDevIdList != null) {
                                // For a detected device the settings come from its six-field
                                // connection line, read as baud in field 2, parity 3, data bits 4,
                                // stop bits 5. Parity N gives 0, E 2, O 1, anything else 0.
                                // Example: RS232:COM3:9600:E:7:1 gives -b 9600 7 2 1. A line with
                                // another field count adds no -b.
                                for(int j = 0; j < mDetectedDevIdList.size(); j++) {
                                    DeviceId id = mDetectedDevIdList.get(j);
                                    if (mPortString.contentEquals(id.getPortName())) {
                                        String portConnectionLine = id.getConnectionLine();
                                        String[] portParameters = portConnectionLine.split(":");
                                        if (portParameters.length == 6) {
                                            String baudrate = portParameters[2];
                                            String dataBit = portParameters[4];
                                            String parity = portParameters[3];
                                            switch (parity) {
                                                case "N":
                                                    parity = "0";
                                                    break;
                                                case "E":
                                                    parity = "2";
                                                    break;
                                                case "O":
                                                    parity = "1";
                                                    break;
                                                default:
                                                    parity = "0";
                                                    break;
                                            }
                                            String stopBit = portParameters[5];
                                            baudrate = baudrate + " " + dataBit + " " + parity + " " + stopBit;

                                            commandBasicUpdater.add("-b");
                                            commandBasicUpdater.add(baudrate);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Add the Path and File to update
                    if (mDfwFile == null)
                    {
                        throw new Exception(LRes.getString("UPGRADE_FIRMWARE_OEM_SELECT_FILE_FOR_UPGRADE"));
                    }
                    commandBasicUpdater.add("-p");
                    commandBasicUpdater.add(mDfwFile.getAbsolutePath());

                    // Package mode is never requested for the Usb recovery port.
                    if(!mPortString.equals("Usb") && checkInputFWUPackageUpdate) {
                        commandBasicUpdater.add("-t");
                        commandBasicUpdater.add("pkg");
                    }

                    System.out.println("Start Basic Updater to upgrade FW.");
                    // Starts the updater; its standard output is read line by line and its
                    // standard input answers prompts.
                    process = new ProcessBuilder(commandBasicUpdater).start();
                    InputStream stdout = process.getInputStream();
                    InputStreamReader stdoutReader = new InputStreamReader(stdout);
                    BufferedReader reader = new BufferedReader(stdoutReader);
                    OutputStream stdin = process.getOutputStream();
                    OutputStreamWriter stdinWriter = new OutputStreamWriter(stdin);
                    BufferedWriter writer = new BufferedWriter(stdinWriter);

                    boolean checkStopProgress = false;
                    boolean bStopButton = false;
                    String line;

                    // readLine blocks until the updater prints a line. Once its output ends
                    // without a result line, readLine returns null and the loop ends with an
                    // unknown result.
                    while(checkStopProgress == false) {

                        if((line = reader.readLine()) != null) {

                            // Lines are matched in order: Transferring updates the progress text,
                            // Update successful ends with success, the repeat prompt is answered
                            // N, and FAILED in any case is checked before the specific error
                            // texts, so a line containing it ends the run with that line as the
                            // error. A line with EXIT in any case ends as an unknown result; other
                            // lines reset the waiting text.
                            System.out.println(line);

                            // Success
                            if(line.contains("Transferring")) {
                                monitor.setCurrent(line.replace("Transferring", LRes.getString("UPGRADE_FIRMWARE_OEM_TRANSFERRING")));
                            }
                            else if(line.contains("Update successful")){
                                bIsOK = true;
                                checkStopProgress = true;
                            }
                            // Answer no to another update with the same package
                            else if(line.contains("Do you want to prefrom another update with the same package?")){
                                // Answering N declines another update with the same package, and
                                // the loop keeps reading.
                                writer.write("N\n");
                                writer.flush();
                            }
                            // Failure
                            else if(line.toUpperCase().contains("FAILED")) {
                                checkStopProgress = true;
                                throw new Exception(line);
                            }
                            else if(line.contains("Input package not found")) {
                                checkStopProgress = true;
                                throw new Exception(line);
                            }
                            else if(line.contains("Generic error")) {
                                checkStopProgress = true;
                                throw new Exception(line);
                            }
                            else if(line.contains("Transfer file error")) {
                                checkStopProgress = true;
                                throw new Exception(line);
                            }
                            else if(line.contains("Updater execution error")) {
                                checkStopProgress = true;
                                throw new Exception(line);
                            }
                            else if(line.contains("Unable to hook the bootloader")) {
                                checkStopProgress = true;
                                throw new Exception(line);
                            }
                            else if(line.contains("Metadata parsing error")) {
                                checkStopProgress = true;
                                throw new Exception(line);
                            }
                            else if(line.contains("Load archive error")) {
                                checkStopProgress = true;
                                throw new Exception(line);
                            }
                            else if(line.contains("Rule checking error")) {
                                checkStopProgress = true;
                                throw new Exception(line);
                            }
                            else if(line.contains("The package is incompatible with the current device")) {
                                checkStopProgress = true;
                                throw new Exception(line);
                            }
                            else if(line.contains("Unknown Update result")) {
                                checkStopProgress = true;
                                throw new Exception(line);
                            }
                            else if(line.toUpperCase().contains("EXIT")) {
                                checkStopProgress = true;
                                throw new Exception("Unknown Update result");
                            }
                            else
                            {
                                monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_OEM_WAIT_FW_UPGRADING"));
                            }
                        }
                        else {
                            checkStopProgress = true;
                            throw new Exception("Unknown Update result");
                        }

                        // A user stop ends the loop after the current line with bIsOK false, so no
                        // result dialog appears; the process is destroyed in finally.
                        bStopButton = monitor.isStopped();
                        if(bStopButton) {
                            checkStopProgress = true;
                        }

                        // Pauses 300 ms between lines.
                        Thread.sleep(300);
                    }
                }
                catch (Exception x)
                {
                    JException.showException(mJDialogMain, x);
                }
                finally
                {
                    if(process != null) {
                        process.destroy();
                    }
                    ProgressUtil.stopMonitor(monitor);
                }

                // If it is successful to upgrade FW for Zip file
                if (bIsOK) {
                    mCompletedUpdate = true;
                    String text = LRes.getString("UPGRADE_OK_FIRMWARE_LABEL");
                    String title = mJDialogMain.getTitle();
                    int selection = JOptionPane.showConfirmDialog(mJDialogMain, text, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    // Only an explicit No closes the page; Yes or dismissing the dialog keeps it
                    // open for another upgrade.
                    if (selection == JOptionPane.NO_OPTION) {
                        doClose(RET_OK);
                    }
                }
                // Enable ip scanning
                mIsIpScanning = true;
                return null;
            }
        };
        worker.start();
    }

    /**
     * Upgrade functionality call for Macro process
     *
     * @param usb true to upgrade via USB
     * @param withReset true to reset the device first
     * @param ethernet true to upgrade via ethernet
     */
    private void startUpgradeMacro(boolean usb, boolean withReset, boolean ethernet) throws Exception {

        // Macro upgrade of the current block: flags are cleared, then set from the block name. A
        // block containing APP enables the application upgrade, with PID checking when
        // msCheckBlockPIDs contains APP; BOOT works the same, and a block holding both takes its
        // PID choice from BOOT. On success the next block restarts the same transport, and with
        // none left the page closes with RET_OK; a failed block leaves the page open. Example:
        // sequence APP,BOOT with check PIDs BOOT upgrades APP unchecked, then BOOT checked, then
        // closes.
        boolean bIsOK = false;
        mIsBootUpgraded = false;
        mIsAppUpgraded = false;
        mIsEthAppUpgraded = false;
        mIsEthBackupUpgraded = false;
        mbCheckPid = false;

        String sBlock = getCurrentBlock();
        if(sBlock != null && !sBlock.isEmpty())
        {
            if(sBlock.toUpperCase().contains("APP")) {
                mIsAppUpgraded = true;
                mbCheckPid = msCheckBlockPIDs.toUpperCase().contains("APP");
            }
            if(sBlock.toUpperCase().contains("BOOT")) {
                mIsBootUpgraded = true;
                mbCheckPid = msCheckBlockPIDs.toUpperCase().contains("BOOT");
            }

            bIsOK = upgradeBlock(usb, withReset, ethernet);
            if(bIsOK) {
                sBlock = goToNextBlock();
                if (sBlock != null && !sBlock.isEmpty()) {
                    // Still have some more block to upgrade
                    if(mSelectedPortType == PORT_TYPE.ETHERNET) {
                        // The next block gets a fresh worker and connection by running the
                        // original start method again; it calls startUpgrade, which comes back
                        // here for the new current block.
                        startETH();
                    }
                    else if(mSelectedPortType == PORT_TYPE.ETHERNET_REMOTE) {
                        startETHRemote();
                    }
                    else if(mSelectedPortType == PORT_TYPE.RS232_NON_STD) {
                        startRS232NonSTD();
                    }
                    else if(mSelectedPortType == PORT_TYPE.RS232_STD) {
                        startRS232STD();
                    }
                    else if(mSelectedPortType == PORT_TYPE.USB_COM) {
                        startUSBCOM();
                    }
                    else if(mSelectedPortType == PORT_TYPE.USB_HID) {
                        startUSBHID();
                    }
                    else
                    {
                        // Unknown port type, close the page and continue with next step of Macro
                        doClose(RET_OK);
                    }
                }
                else {
                    // Do not have any more block for upgrade, close the page and continue with next step of Macro
                    doClose(RET_OK);
                }
            }
        }
        else
        {
            // An empty or missing current block shows a notice and closes with RET_OK; an empty
            // sequence splits into one empty block, so it ends here too.
            JOptionPane.showConfirmDialog(
                    mJDialogMain,
                    "No block to upgrade, click OK to continue Macro Execution",
                    mJDialogMain.getTitle(),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.INFORMATION_MESSAGE);
            doClose(RET_OK);
        }
    }

    /**
     * Common upgrade functionality
     */
    private void startUpgrade(boolean usb, boolean withReset, boolean ethernet) throws Exception {

        // Common path for DFW, S37 and SWU upgrades. The Close button is disabled, and
        // upgradeBlock, upgradeS37 and upgradeSWU re-enable it in their finally blocks. Macro runs
        // go to startUpgradeMacro. Otherwise choices come from the developer-mode checkboxes or
        // fixed defaults. Afterwards a success sets mCompletedUpdate and shows a yes/no dialog;
        // the file is parsed again on Yes and on failure, and No closes with RET_OK.
        boolean bIsOK = false;
        String title = mJDialogMain.getTitle();

        // Disable the close button
        enableAction(false);

        // Macros process
        if(mbIsMacroEnable) {
            startUpgradeMacro(usb, withReset, ethernet);
            return;
        }

        if(ChromiumEngine.getInstance().IsDeveloperMode())
        {
            mIsBootUpgraded = getElementCheck(mJxElementInputCheckBoot);
            mIsAppUpgraded = getElementCheck(mJxElementInputCheckApp);
            mIsEthAppUpgraded = getElementCheck(mJxElementInputCheckAppEth);
            mIsEthBackupUpgraded = getElementCheck(mJxElementInputCheckBackupEth);
            mbCheckPid = getElementCheck(mJxElementInputCheckPID);
        }
        else
        {
            // User mode upgrades the application with PID checking and nothing else.
            mIsBootUpgraded = false;
            mIsAppUpgraded = true;
            mIsEthAppUpgraded = false;
            mIsEthBackupUpgraded = false;
            mbCheckPid = true;
        }
        long startTime = System.nanoTime();

        switch (usingFWFileType()) {
            case "DFW":

                bIsOK = upgradeBlock(usb, withReset, ethernet);
                break;

            case "S37":

                // Upgrade S37 file
                bIsOK = upgradeS37(usb, withReset, ethernet);
                break;

            case "SWU":

                // Upgrade SWU file
                bIsOK = upgradeSWU(usb, withReset, ethernet);
                break;

            case "ZIP":
                // ZIP upgrades run through startZipUSART; this case leaves bIsOK false.
                break;
        }

        long endTime = System.nanoTime();
        // Nanoseconds to milliseconds: 2,500,000,000 ns gives 2500 ms, logged at debug level.
        long duration = (endTime - startTime) / 1000000;  //divide by 1000000 to get milliseconds.
        log.debug("Firmware update took " + duration + " milliseconds.");

        // After upgrade
        if (bIsOK) {
            mCompletedUpdate = true;
            String text = LRes.getString("UPGRADE_OK_FIRMWARE_LABEL");
            if(usingFWFileType().equals("DFW")) {
                // The HID wording is used for non-Museo DFW data upgraded over USB when the file
                // sets usb_kbd.
                if (mFirmwareData.isMuseo == false && usb && mFirmwareData.usb_kbd) {
                    text = LRes.getString("UPGRADE_OK_FIRMWARE_HID_LABEL");
                }
            }

            int selection = JOptionPane.showConfirmDialog(mJDialogMain, text, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (selection == JOptionPane.YES_OPTION) {
                // Reload the firmware data
                try
                {
                    // Parsing the file again restores fields the routines overwrote, such as
                    // sendApplication, sendBoot and checkPid, before another upgrade; parse errors
                    // are only printed.
                    switch (usingFWFileType()) {
                        case "DFW":
                            mFirmwareData = new FirmwareData(mDfwFile);
                            break;
                        case "S37":
                            mS37FirmwareData = new S37FirmwareData(mDfwFile);
                            break;
                        case "SWU":
                            mSWUFirmwareData = mDfwFile;
                            break;
                        case "ZIP":
                            break;
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }

            } else if (selection == JOptionPane.NO_OPTION) {
                doClose(RET_OK);
            }
        }
        else
        {
            try
            {
                // A failed run also parses the file again, so a retry starts from the file's own
                // values.
                switch (usingFWFileType()) {
                    case "DFW":
                        mFirmwareData = new FirmwareData(mDfwFile);
                        break;
                    case "S37":
                        mS37FirmwareData = new S37FirmwareData(mDfwFile);
                        break;
                    case "SWU":
                        mSWUFirmwareData = mDfwFile;
                        break;
                    case "ZIP":
                        break;
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Runs a DFW upgrade by protocol. 1D-1.0 linear images go over HID when usb is set, otherwise
     * over serial or Ethernet; non-linear 1D-1.0 images use upgrade2D, which ignores the transport
     * flags. 1D-1.1 first writes page selections with validateFirmwarePages_1D11, then goes over
     * HID or the linear path. Any other protocol shows a notice and closes the page with RET_OK.
     * Protocol text must match exactly, case included.
     */
    private boolean upgradeBlock(boolean usb, boolean withReset, boolean ethernet) throws Exception {
        boolean bIsOK = false;
        String title = mJDialogMain.getTitle();
        try {
            // Temporary disable hid searching
            mUsbHIDTask.setSuspendFind(true);

            if (mFirmwareData.protocol.contentEquals("1D-1.0")) {
                if (mFirmwareData.linear) {
                    if (usb) {
                        bIsOK = upgradeLinearHID();
                    } else {
                        bIsOK = upgradeLinear(withReset, ethernet);
                    }
                } else {
                    bIsOK = upgrade2D();
                }
            }
            else if (mFirmwareData.protocol.contentEquals("1D-1.1")) {
                if (usb) {
                    validateFirmwarePages_1D11();
                    bIsOK = upgradeLinearHID_1D11();
                } else {
                    validateFirmwarePages_1D11();
                    bIsOK = upgradeLinear_1D11(withReset, ethernet);
                }
            } else {
                JOptionPane.showConfirmDialog(
                        mJDialogMain,
                        "Protocol " + mFirmwareData.protocol + " is under contruction. ",
                        title,
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE);
                doClose(RET_OK);
            }
        } finally {
            // Whatever happened: Close is re-enabled, the HID PID is cleared so the next USB start
            // waits for a fresh report, and HID searching stays suspended.
            enableAction(true);
            System.gc();
            mPidHidString = null;

            // Keep hid searching suspended
            mUsbHIDTask.setSuspendFind(true);
        }
        return bIsOK;
    }

    /**
     * Upgrades S37 data on the serial device detected at the selected port, with an FRS or HHS
     * upgrader chosen by the device. Ethernet is refused, and a port with no detected device stops
     * with an error, since the device comes from mPortnameToDevId. Errors are shown and give
     * false; finally stops the monitor, re-enables Close and clears the HID PID.
     */
    private boolean upgradeS37(boolean usb, boolean withReset, boolean ethernet) throws Exception {

        boolean bIsOK = false;
        UpgradeFirmwareS37 upgradeS37 = null;
        mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, 100, false, 200, false, false);
        try
        {
            if(ethernet) {
                stopUpgrade("Firmware upgrade for S37 with ethernet is unimplemented.");
            }
            else
            {
                DeviceId devId = mPortnameToDevId.getOrDefault(mPortString, null);
                if(devId == null) {
                    stopUpgrade(LRes.getString("FIRMWARE_UPGRADE_NONE_DETECTED_ERROR"));
                }

                if(devId.isFRS()) {
                    upgradeS37 = new UpgradeFirmwareS37FRS(devId, mS37FirmwareData);
                }
                else
                {
                    upgradeS37 = new UpgradeFirmwareS37HHS(devId, mS37FirmwareData);
                }
            }

            bIsOK = upgradeS37.upgrade(mProgressMonitor, mJDialogMain);
        } catch (Exception x) {
            ProgressUtil.stopMonitor(mProgressMonitor);
            JException.showException(mJDialogMain, x);
        } finally {
            ProgressUtil.stopMonitor(mProgressMonitor);
            enableAction(true);
            System.gc();
            mPidHidString = null;
        }
        return bIsOK;
    }

    /**
     * Upgrades SWU data on an FRS device with UpgradeFirmwareSWU. No device or a non-FRS device
     * stops with an error; errors are shown and give false, and finally stops the monitor,
     * re-enables Close and clears the HID PID.
     */
    private boolean upgradeSWU(boolean usb, boolean withReset, boolean ethernet) throws Exception {

        boolean bIsOK = false;
        UpgradeFirmwareSWU upgradeSWU = null;
        mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, 100, false, 200, false, false);
        try
        {
            DeviceId devId = null;
            if(ethernet) {
                // Over Ethernet the device is the first FRS device found on the connection line;
                // over serial it is the detected device at the selected port.
                List devices = Connection.searchDeviceFRS(mPortString);
                if(!devices.isEmpty()) {
                    devId = (DeviceId)devices.get(0);
                }
            }
            else
            {
                devId = mPortnameToDevId.getOrDefault(mPortString, null);
            }

            if(devId == null) {
                stopUpgrade(LRes.getString("FIRMWARE_UPGRADE_NONE_DETECTED_ERROR"));
            }

            if(devId.isFRS()) {
                upgradeSWU = new UpgradeFirmwareSWU(devId, mSWUFirmwareData);
            } else {
                stopUpgrade(LRes.getString("FIRMWARE_UPDATE_SWU_HHS_FAIL"));
            }

            bIsOK = upgradeSWU.upgrade(mProgressMonitor, mJDialogMain);
        } catch (Exception x) {
            ProgressUtil.stopMonitor(mProgressMonitor);
            JException.showException(mJDialogMain, x);
        } finally {
            ProgressUtil.stopMonitor(mProgressMonitor);
            enableAction(true);
            System.gc();
            mPidHidString = null;
        }
        return bIsOK;
    }

    /**
     * Stop Upgrade Firmware process and show error message
     */
    private void stopUpgrade(String message) throws Exception {

        // Stops the current monitor and throws a SmartException with the message; it never returns
        // normally, so callers rely on the throw to leave their current step.
        ProgressUtil.stopMonitor(mProgressMonitor);
        throw new SmartException(message);
    }

    private String getDefaultConnectionLine() {
        // Connection line the firmware data gives for the current port; doClose wraps its call in
        // a try, since it also runs when no DFW data is loaded.
        return mFirmwareData.getDefaultConnectionLine(mPortString);
    }

    /**
     * Upgrades a non-linear 1D-1.0 image over a serial line. Steps: connect with the default
     * connection line and suspend logging, refuse USB-COM ports, read and optionally check the
     * PID, reset the device by command or wait up to 50 s for a manual reset, start the upgrade,
     * then send the image by XModem-1K and log the device's reply. Errors are shown and give
     * false.
     */
    public boolean upgrade2D() {

        log.debug("start upgrade2D: " + mFirmwareData);
        mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);

        String defConnectionLine = getDefaultConnectionLine();
        Connection connection = null;
        Upgrade2D u = null;
        try {
            connection = Connection.get(defConnectionLine);
            connection.suspendLog(true);
            u = new Upgrade2D(connection, mProgressMonitor);
            // USB-COM is not allowed
            boolean isUsb = u.isUsbCom();
            // USB-COM ports are refused with a message naming the port.
            if (isUsb) {
                String text = MessageFormat.format(LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), mPortString);
                stopUpgrade(text);
            }

            mProgressMonitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
            String pid = u.searchPid();
            if (pid == null) {
                ProgressUtil.stopMonitor(mProgressMonitor);
                throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
            }
            // The PID read from the device is compared ignoring case when the file asks for PID
            // checking.
            if (mFirmwareData.checkPid) {
                if (!pid.equalsIgnoreCase(mFirmwareData.pid)) {
                    ProgressUtil.stopMonitor(mProgressMonitor);
                    stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);
                }
            }
            //reset
            boolean menuFound = false;
            mProgressMonitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
            menuFound = u.resetDevice();
            if (!menuFound) {

                if (mFirmwareData.isMuseo) {
                    mProgressMonitor.img = new ImageIcon(JUtil.getImageURL("../Firmware_Upgrade.gif"));
                    mProgressMonitor.setCurrent(LRes.getString("UPGRADE_2D_RESETDEVICE_MUSEO_LABEL"));
                } else {
                    mProgressMonitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
                }
                long timeS = System.currentTimeMillis();
                // Manual reset is polled every 50 ms for up to 50 × 1000 ms, until the menu is
                // found or the user stops.
                while (System.currentTimeMillis() - timeS < 50 * 1000 && !menuFound && !mProgressMonitor.isStopped()) {
                    menuFound = u.resetDeviceManually();
                    Thread.sleep(50);
                }
            }
            if (!menuFound) {
                throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
            }
            u.startUpgrade();

            ProgressUtil.stopMonitor(mProgressMonitor);
            mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, 100, true, 0, false, false);
            mProgressMonitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
            //prepare hex
            mFirmwareData.hex = mFirmwareData.hex.replaceAll("[^0-9A-Fa-f]", "");
            // The hex text was stripped of everything but hex digits and is packed two digits per
            // byte, so the text 0A 1b becomes 0A1b and the bytes 0x0A and 0x1B. An odd trailing
            // digit is dropped, since both the array size and the loop bound use whole pairs.
            byte[] dataToSend = new byte[mFirmwareData.hex.length() / 2];
            for (int ii = 0; ii + 2 <= mFirmwareData.hex.length(); ii += 2) {
                String b = mFirmwareData.hex.substring(ii, ii + 2);
                dataToSend[ii / 2] = (byte) Integer.parseInt(b, 16);
            }
            // The block count rounds up to whole 1024-byte blocks. So 2500 bytes gives 3.0, and
            // the monitor below is sized (int) totBlocks + 1 = 4 steps.
            double totBlocks = (dataToSend.length + 1023) / 1024;
            //prepare XModem
            ProgressUtil.stopMonitor(mProgressMonitor);
            mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, (int) totBlocks + 1, false, 0, false, false);
            // The connection is used as a serial one here; the XModem transfer runs over its input
            // and output streams.
            HHRSerial serial = (HHRSerial) connection;
            serial.getInputStream();
            serial.getOutputStream();
            HHRXModem1K xm1k = new HHRXModem1K(serial.getInputStream(), serial.getOutputStream());
            xm1k.open();
            xm1k.setProperty("BLOCKSIZE", "1024");
            xm1k.setMonitor(new ProgressMonitorInterface() {
                @Override
                public void setCurrent(String status, int current) {
                    // Percent of the rounded-up block count: block 2 of 3.0 gives 66%.
                    int perc = (int) ((current * 100.0) / totBlocks);
                    mProgressMonitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": " + perc + "%", current);
                    log.debug(status + ": " + current);
                }

                @Override
                public void setCurrent(String status) {
                    log.debug(status);
                }

                @Override
                public boolean isStopped() {
                    // The transfer cannot be cancelled through this monitor.
                    return false;
                }

                @Override
                public boolean isConsole() {
                    return true;
                }
            });
            xm1k.getOutputStream().write(dataToSend);
            xm1k.getOutputStream().flush();
            xm1k.close();
            // After the data is flushed and XModem closed, one second passes before the reply is
            // read for the log.
            Thread.sleep(1000);
            byte[] rxBuff = connection.receive();
            String rxString = new String(rxBuff);
            log.debug("RX : " + rxString);
            return true;
        } catch (Exception x) {
            ProgressUtil.stopMonitor(mProgressMonitor);
            JException.showException(mJDialogMain, x);
        } finally {
            ProgressUtil.stopMonitor(mProgressMonitor);
            if (u != null) {
                // The device application is restarted whenever the Upgrade2D object exists, even
                // after a failure or stop.
                u.start2DAppl();
            }
        }
        return false;
    }

    // Network protocol 1D-1.0
    private boolean upgradeLinear(boolean withReset, boolean ethernet) {
        // Apply the selected upgrade options
        mFirmwareData.sendApplication = mIsAppUpgraded;
        // Linear 1D-1.0 upgrade over serial or Ethernet. The selected options are copied into the
        // firmware data first. Then: reset, with auto-detection skipped when withReset is false;
        // sync with joinDevice; download on a monitor of numBlock + 1 steps; wait for
        // installation. A user stop at any monitor gives false.
        mFirmwareData.sendBoot = mIsBootUpgraded;
        mFirmwareData.sendImageBin = mIsEthAppUpgraded;
        mFirmwareData.sendBackupImageBin = mIsEthBackupUpgraded;
        mFirmwareData.checkPid = mbCheckPid;

        log.debug("start upgradeLinear: " + mFirmwareData);
        System.out.print("start upgradeLinear: " + mFirmwareData);
        UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(mPortString, mFirmwareData);
        JmProgressMonitor monitorL = null;
        boolean endSent = false;

        try {
            // Must start with a reset
            monitorL = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
            String pid = null;
            // Example: startRS232NonSTD passes withReset false, so resetDevice gets skipAutodetect
            // true and withReset false.
            boolean skipAutodetect = !withReset;
            pid = upgradeFirmware.resetDevice(monitorL, skipAutodetect, withReset);

            // On Ethernet a missing PID stops the run, so the manual reset below is reached on
            // other lines only.
            if (pid == null && isETH()) {
                stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL_ETH"));
            }
            ProgressUtil.stopMonitor(monitorL);
            // The monitor is stopped first and then asked whether the user stopped it, so a user
            // cancel returns false here.
            if (monitorL.isStopped()) {
                return false;
            }
            if (pid == null) {
                monitorL = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
                pid = upgradeFirmware.resetDeviceManually(monitorL);
                ProgressUtil.stopMonitor(monitorL);
                if (monitorL.isStopped()) {
                    return false;
                }
            }
            if (pid == null) {
                //error
                return false;
            }
            //sync
            monitorL = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
            upgradeFirmware.joinDevice(monitorL, ethernet);
            if (monitorL.isStopped()) {
                return false;
            }
            int numBlock = upgradeFirmware.getNumBlock();
            monitorL = ProgressUtil.createModalProgressMonitor(mJDialogMain, numBlock + 1, false, 0, true, false);
            upgradeFirmware.upgradeLinearDownload(monitorL);
            ProgressUtil.stopMonitor(monitorL);

            monitorL = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
            monitorL.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
            // Marks the point after which a failure no longer triggers the installation wait in
            // the catch block.
            endSent = true;
            ProgressUtil.stopMonitor(monitorL);
            //endSent...
            monitorL = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
            int result = upgradeFirmware.waitInstallation1D10(monitorL);
            // Installation result: 0 success, 1 failure, 2 timeout, which is thrown as an error
            // and shown.
            switch (result) {
                case 0:
                    //ok
                    return true;
                case 1:
                    //error
                    return false;
                case 2:
                    throw new SmartException(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE_TIMEOUT"));
            }
            if(result == 0) {
                return true;
            }
        } catch (Exception x) {
            // A failure before the download returned, other than an IOException, still waits for
            // installation to end before the error is shown.
            if (!endSent && upgradeFirmware != null) {
                if (!(x instanceof IOException)) {
                    try {
                        upgradeFirmware.waitInstallation1D10(monitorL);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            JException.showException(mJDialogMain, x);
            ProgressUtil.stopMonitor(monitorL);
        } finally {
            ProgressUtil.stopMonitor(monitorL);
        }
        return false;
    }

    // Network protocol 1D-1.1
    private boolean upgradeLinear_1D11(boolean withReset, boolean ethernet) {
        // Linear 1D-1.1 upgrade: the same reset and manual-reset steps as upgradeLinear, then
        // joinDeviceExtended, download, and waitInstallation1D11, whose outcome is not inspected.
        // Page selections were already written into the firmware data by
        // validateFirmwarePages_1D11. The Ethernet connection is closed on success; a failure sets
        // mIsIpScanning back to true and is shown. finally stops the last monitor ProgressUtil
        // created.
        try {
            UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(mPortString, mFirmwareData);
            JmProgressMonitor monitorL = null;

            // Must start with a reset
            monitorL = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
            String pid = null;
            boolean skipAutodetect = !withReset;
            pid = upgradeFirmware.resetDevice(monitorL, skipAutodetect, withReset);

            if (pid == null && isETH()) {
                stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL_ETH"));
            }
            ProgressUtil.stopMonitor(monitorL);
            if (monitorL.isStopped()) {
                return false;
            }
            if (pid == null) {
                monitorL = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
                pid = upgradeFirmware.resetDeviceManually(monitorL);
                ProgressUtil.stopMonitor(monitorL);
                if (monitorL.isStopped()) {
                    return false;
                }
            }
            if (pid == null) {
                //error
                return false;
            }
            //sync
            monitorL = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
            upgradeFirmware.joinDeviceExtended(monitorL, ethernet);
            if (monitorL.isStopped()) {
                return false;
            }

            monitorL = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
            upgradeFirmware.upgradeLinearDownload(monitorL);
            ProgressUtil.stopMonitor(monitorL);

            monitorL = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
            monitorL.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
            upgradeFirmware.waitInstallation1D11(monitorL);

            // Close the ethernet connection after the upgrade
            if (isETH()) {
                upgradeFirmware.getConnection().close();
            }
            return true;
        } catch (Exception x) {
            mIsIpScanning = true;
            JException.showException(mJDialogMain, x);
        } finally {
            ProgressUtil.stopMonitor(ProgressUtil.getLastMonitor());
        }
        return false;
    }

    /**
     * Linear 1D-1.0 upgrade over USB HID: copies the application, boot and PID choices into the
     * firmware data, turns radio upgrade off, joins the device through the HID finder, downloads
     * on a monitor of numBlock + 1 steps and waits for installation. mIsIpScanning is cleared
     * during the run and set back to true on the return paths; a user stop during the join gives
     * false.
     */
    private boolean upgradeLinearHID() {
        // Apply the selected upgrade options
        mFirmwareData.sendApplication = mIsAppUpgraded;
        mFirmwareData.sendBoot = mIsBootUpgraded;
        mFirmwareData.checkPid = mbCheckPid;

        log.debug("[upgradeLinearHID] firmware data: " + mFirmwareData);
        UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(mFirmwareData, mUsbHIDTask);
        mFirmwareData.upgradeFwViaRadio = false;
        try {
            mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
            mIsIpScanning = false;
            ufHid.joinDevice(mProgressMonitor);
            if (mProgressMonitor.isStopped()) {
                mIsIpScanning = true;
                return false;
            }
            int numBlock = ufHid.getNumBlock();
            mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, numBlock + 1, false, 0, true, false);
            ufHid.upgradeLinearDownload(mProgressMonitor);
            //endSent...
            mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
            ufHid.waitInstallation1D10(mProgressMonitor);

            mIsIpScanning = true;
            return true;
        } catch (Exception x) {
            mIsIpScanning = true;
            JException.showException(mJDialogMain, x);
        } finally {
            ProgressUtil.stopMonitor(mProgressMonitor);
        }
        mIsIpScanning = true;
        return false;
    }

    // USB protocol 1D-1.1
    private boolean upgradeLinearHID_1D11() {
        // 1D-1.1 upgrade over USB HID: joinDeviceExtended, download and waitInstallation1D11,
        // using the page selections already set by validateFirmwarePages_1D11. The scanning flag
        // is handled as in upgradeLinearHID; finally stops the last monitor ProgressUtil created.
        UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(mFirmwareData, mUsbHIDTask);
        try {
            // First search
            mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);

            mIsIpScanning = false;
            ufHid.joinDeviceExtended(mProgressMonitor);
            if (mProgressMonitor.isStopped()) {
                mIsIpScanning = true;
                return false;
            }
            ufHid.upgradeLinearDownload(mProgressMonitor);
            ProgressUtil.stopMonitor(mProgressMonitor);

            mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
            mProgressMonitor.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
            ufHid.waitInstallation1D11(mProgressMonitor);

            mIsIpScanning = true;
            return true;
        } catch (Exception x) {
            mIsIpScanning = true;
            JException.showException(mJDialogMain, x);
        } finally {
            ProgressUtil.stopMonitor(ProgressUtil.getLastMonitor());
        }
        mIsIpScanning = true;
        return false;
    }

    /**
     * Writes the block choices for a 1D-1.1 upgrade into the firmware data. Developer mode reads
     * the PID and version checkboxes and one checkbox per page, by the ids refreshGuiDFW created;
     * user mode checks PID and version and selects every page not marked developer_only true.
     * sendApplication follows the page labelled app and sendBoot the page labelled boot, ignoring
     * case; both start false, so a file without such pages sends neither. Example: user mode with
     * pages app (false) and diag (true) selects app only.
     */
    private boolean validateFirmwarePages_1D11() {
        if(ChromiumEngine.getInstance().IsDeveloperMode())
        {
            mbCheckPid = getElementCheck(mJxElementInputCheckPID);
            mFirmwareData.versionControl = getElementCheck("inputFWUCheck" + "VERSION");
        }
        else
        {
            mbCheckPid = true;
            mFirmwareData.versionControl = true;
        }

        mFirmwareData.sendApplication = false;
        mFirmwareData.sendBoot = false;
        mFirmwareData.checkPid = mbCheckPid;
        mFirmwareData.upgradeFwViaRadio = false;

        for (int index = 0; index < mFirmwareData.getFirmwareApplicationPageList().size(); index++) {
            FirmwarePage fp = (FirmwarePage) mFirmwareData.getFirmwareApplicationPageList().get(index);
            fp.checkPID = mbCheckPid;
            // Developer Mode
            if(ChromiumEngine.getInstance().IsDeveloperMode())
            {
                fp.isSelected = getElementCheck("inputFWUCheck" + fp.getLabelBlock().toUpperCase());
            }
            // Datalogic Mode
            else
            {
                if (fp.getDeveloper_only().equalsIgnoreCase("true")) {
                    fp.isSelected = false;
                } else {
                    fp.isSelected = true;
                }
            }

            if (fp.getLabelBlock().toLowerCase().contentEquals("app")) {
                mFirmwareData.sendApplication = fp.isSelected;
            }
        }
        for (int index = 0; index < mFirmwareData.getFirmwareBootPageList().size(); index++) {
            FirmwarePage fp = (FirmwarePage) mFirmwareData.getFirmwareBootPageList().get(index);
            fp.checkPID = mbCheckPid;
            // Developer Mode
            if(ChromiumEngine.getInstance().IsDeveloperMode())
            {
                fp.isSelected = getElementCheck("inputFWUCheck" + fp.getLabelBlock().toUpperCase());
            }
            // Datalogic Mode
            else
            {
                if (fp.getDeveloper_only().equalsIgnoreCase("true")) {
                    fp.isSelected = false;
                } else {
                    fp.isSelected = true;
                }
            }

            if (fp.getLabelBlock().toLowerCase().contentEquals("boot")) {
                mFirmwareData.sendBoot = fp.isSelected;
            }
        }
        return true;
    }

    /**
     * To enable the close button during upgrading FW
     *
     * @param enable
     */
    private void enableAction(boolean enable) {
        // The Swing Close button also gates the window close box, so this locks or unlocks both.
        mJButtonClose.setEnabled(enable);
    }

    /**
     * Closes the page: IP scanning stops; when no HID device is reported, a non-Ethernet
     * connection that DeviceManagerList holds for the firmware's default line is closed, and any
     * error there, such as no DFW data, is ignored; the HID task is ended and suspended; then
     * closePage fires the close event with retStatus.
     */
    private void doClose(int retStatus) {

        // Disable ethernet search
        mIsIpScanning = false;
        if (mPidHidString == null) {
            try {
                String defConnectionLine = getDefaultConnectionLine();
                if (!defConnectionLine.contains("ETHERNET")) {
                    Connection connection = Connection.get(defConnectionLine);
                    DeviceManagerList.get().closeConnection(connection);
                }
            } catch (Exception x) {
            }
        }

        try
        {
            // The HID task is ended with the arguments shown and then suspended; errors are
            // printed and closing goes on.
            mUsbHIDTask.end(5000, 50);
            mUsbHIDTask.setSuspendFind(true);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        closePage(retStatus);
    }

    /**
     * Init macro runner with necessary parameters
     *
     * @param parent
     * @param title
     * @return Macro execution status
     */
    @Override
    public EXECUTION_STATUS runMacro(Frame parent, String title) {

        // Starts a macro run: stores parent and title, turns on macro mode, splits the block
        // sequence and opens the page modal with no detected devices. The dialog is built by a
        // task queued on the event thread, so this normally returns STATUS_INPROGRESS; the final
        // status is set by the close listener and read through getStatus. The sequence and PID
        // blocks must be set before calling, since the split happens here.
        try {

            mJFrameParent = parent;
            msPageTitle = title;
            mbIsMacroEnable = true;
            mArrSequenceBlock = msSequenceBlock.split(",");
            openPage(true, null);
            mMacroExecutionStatus = EXECUTION_STATUS.STATUS_INPROGRESS;

            // The listener is added only when none is registered for the close event, so repeated
            // runs do not stack listeners.
            if (getPropertyChangeListeners(FIRMWARE_UPGRADE_PAGE_CLOSED).length <= 0) {
                addPropertyChangeListener(FIRMWARE_UPGRADE_PAGE_CLOSED, new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // The close code arrives boxed as the event's new value.
                        int errCode = (int) evt.getNewValue();
                        if (errCode == RET_OK) {
                            mMacroExecutionStatus = EXECUTION_STATUS.STATUS_COMPLETED;
                        } else {
                            mMacroExecutionStatus = EXECUTION_STATUS.STATUS_ABORTED;
                        }
                    }
                });
            }
            System.out.println("UpgradeBlock: " + msSequenceBlock);
            System.out.println("CheckBlockPID: " + msCheckBlockPIDs);
        } catch (Exception ex) {
            ex.printStackTrace();
            mMacroExecutionStatus = EXECUTION_STATUS.STATUS_ABORTED;
        }

        return mMacroExecutionStatus;
    }

    /**
     * Get macro execution status
     *
     * @return Macro execution status
     */
    @Override
    public EXECUTION_STATUS getStatus() {
        return mMacroExecutionStatus;
    }

    /**
     * To get the blocks to upgrade
     *
     * @return block's value. It may be APP or BOOT or "APP, BOOT" for upgrading both
     */
    public String getSequenceBlock() {
        return msSequenceBlock;
    }

    /**
     * To set the blocks to upgrade
     */
    public void setSequenceBlock(String sBlocks) {
        // Takes effect at the next runMacro, which splits it into blocks.
        msSequenceBlock = sBlocks;
    }

    /**
     * To get current block under upgrade
     *
     * @return block under upgrading
     */
    public String getCurrentBlock() {

        // Block at the current index, or null when no sequence was split or the index is past the
        // end. Example: for APP,BOOT at index 0 this gives APP.
        if (mArrSequenceBlock != null && mArrSequenceBlock.length != 0 && mArrSequenceBlock.length > miCurrentBlockIndex) {
            return mArrSequenceBlock[miCurrentBlockIndex];
        }
        return null;
    }

    /**
     * To increase and get current block under upgrade
     *
     * @return block under upgrading
     */
    public String goToNextBlock() {

        // Advances only when another block exists: for APP,BOOT at index 0 it moves to 1 and gives
        // BOOT; at index 1 it gives null and the index stays.
        if( mArrSequenceBlock != null &&
            mArrSequenceBlock.length != 0 &&
            mArrSequenceBlock.length > miCurrentBlockIndex + 1)
        {
            miCurrentBlockIndex++;
            return mArrSequenceBlock[miCurrentBlockIndex];
        }
        return null;
    }

    /**
     * To get PIDs for checking FW.
     *
     * @return PIDs, each is separated by comma
     */
    public String getCheckBlockPID() {
        return msCheckBlockPIDs;
    }

    /**
     * To set PIDs for checking FW.
     */
    public void setCheckBlockPID(String sBlockPid) {
        // Read by startUpgradeMacro with a case-insensitive contains test per block, so app,boot
        // enables PID checking for both blocks.
        msCheckBlockPIDs = sBlockPid;
    }

    /**
     * Stand-alone entry: switches to the Nimbus look and feel when installed, logging any failure,
     * then queues an empty task; it opens no page.
     */
    public static void main(String args[]) {

        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel.
         */
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
        }
        //</editor-fold>

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
