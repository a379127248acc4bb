/*
 * Shows a device-search page in a Swing dialog that hosts a Chromium browser. It fills the page's
 * HTML form with serial ports and settings and with network hosts found by TCP, UDP and mDNS
 * searches, and reports the user's choice to listeners as property-change events. The constructor
 * takes the secondary browser, registers load listeners, and queues the dialog build and page load
 * on the Swing event thread. When the document finishes loading, onDocumentLoadFinished localizes
 * the labels, fills the selects and attaches DOM click and change handlers; those handlers later
 * read the select elements kept in fields during that load.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.connection.socket.NP40ProtocolParameter;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.util.LRes;

import org.apache.log4j.Category;

/**
 * Extends the JGoodies bindings Model so owners can subscribe with property-change listeners; user
 * requests and the close notice leave this class as firePropertyChange calls.
 */
public class DeviceDetectionPage extends Model {

    private static Category log = Category.getInstance(DeviceDetectionPage.class.getName());

    /**
     * Property names given to firePropertyChange; listeners tell requests apart by name. A
     * service-port request carries no value, while port and host requests carry a map from a key
     * to a one-element list of connection lines.
     */
    public static final String SEARCH_ON_SERVICE_PORT 	    = "SEARCH_ON_SERVICE_PORT";
    public static final String SEARCH_ON_SELECTED_PORT 	    = "SEARCH_ON_SELECTED_PORT";
    public static final String SEARCH_ON_SELECTED_HOST      = "SEARCH_ON_SELECTED_HOST";
    public static final String SEARCH_ON_CUSTOM_HOST        = "SEARCH_ON_CUSTOM_HOST";

    /**
     * Fired by closePage with no old or new value, after the dialog is disposed.
     */
    public static final String DEVICE_DETECTION_PAGE_CLOSED = "DEVICE_DETECTION_PAGE_CLOSED";

    /**
     * Built on the Swing event thread after the constructor has returned, so it is null for a
     * while; openPage and closePage check for that.
     */
    private JDialog mJDialogMain = null;
    private Frame mJFrameParent = null;
    private JButton mJButtonClose = null;

    /**
     * Browser obtained from ChromiumEngine under this class name; closePage only drops this
     * reference.
     */
    private Browser mJxBrowser = null;
    /**
     * Set on each handled document load; addSelectOption creates option elements from it, so
     * options can only be added after a load.
     */
    private Document mJxDocument = null;
    private Element mJxDocElement = null;
    /**
     * Select elements found by id during the document load and kept so click handlers can read the
     * current choices later; each stays null if the page has no element with that id.
     */
    private Element mJxElementSelectPort = null;
    private Element mJxElementSelectBaudrate = null;
    private Element mJxElementSelectParity = null;
    private Element mJxElementSelectDatabit = null;
    private Element mJxElementSelectStopbit = null;

    /**
     * Host select filled by the network searches, plus the free-text host input and the button
     * that searches on it; that button is enabled by the input's change event only while the input
     * holds text.
     */
    private Element mJxElementSelectIPHost = null;
    private Element mJxElementInputIPHost = null;
    private Element mJxElementBtnSearchOnCustomHost = null;

    /**
     * Current modal progress monitor; replaced whenever a load or a refresh click creates a new
     * one, and stopped in that step's finally block.
     */
    private JmProgressMonitor mProgressMonitor = null;

    /**
     * URL of the last handled document; since it starts empty, the first load with a non-empty URL
     * always passes the same-URL check in onDocumentLoadFinished.
     */
    private String msURL = "";


    /**
     * Returns before the dialog exists, because initializeComponents builds it later on the Swing
     * event thread. Throws NullPointerException if no secondary browser is available.
     */
    public DeviceDetectionPage(java.awt.Frame parent, boolean modal) {
        mJFrameParent = parent;
        initializeComponents(parent, modal);
    }

    /**
     * Shows the dialog once it is built; called before the queued build has run, it does nothing,
     * and the build then shows the dialog itself.
     */
    public void openPage() {
        if(mJDialogMain != null) {
            mJDialogMain.setVisible(true);
        }
    }

    /**
     * Drops the browser reference, hides and disposes the dialog, requests a garbage collection
     * and fires DEVICE_DETECTION_PAGE_CLOSED. A second call skips the dialog steps because the
     * field was nulled, but still fires the event.
     */
    public void closePage() {
        mJxBrowser = null;
        if(mJDialogMain != null) {
            mJDialogMain.setVisible(false);;
            mJDialogMain.dispose();
            mJDialogMain = null;
        }
        System.gc();

        this.firePropertyChange(DEVICE_DETECTION_PAGE_CLOSED, null, null);
    }


    /**
     * Gets the browser and registers its load listeners at once, then queues the Swing build;
     * because registration happens first, the page load started inside the queued task is always
     * observed.
     */
    private void initializeComponents(java.awt.Frame parent, boolean modal) {

        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(DeviceDetectionPage.class.getName());
        if(mJxBrowser == null) {
            throw new NullPointerException("Secondary browser is null.");
        }

        // LoadFinished goes to an empty handler; the page setup is done on
        // FrameDocumentLoadFinished, when the frame's DOM can be read.
        mJxBrowser.navigation().on(LoadFinished.class, event -> onFrameLoadFinished(event));
        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> onDocumentLoadFinished(event));

        // The dialog is built later on the Swing event thread, which then starts the page load,
        // so the load events find the dialog and its Close button.
        SwingUtilities.invokeLater(() -> {

            // Swing component that renders the browser, with drag and drop into it turned off.
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            view.dragAndDrop().disable();

            JPanel jPanelFooter = new JPanel();
            mJButtonClose = new JButton();

            mJButtonClose.setText(LRes.getString("HOME_PAGE_CLOSE"));
            // The Close button leads to closePage; onDocumentLoadFinished disables it while it
            // works, and that also blocks the window's close box.
            mJButtonClose.addActionListener((java.awt.event.ActionEvent evt) -> {
                jButtonCloseActionPerformed(evt);
            });

            GroupLayout jPanel1Layout = new GroupLayout(jPanelFooter);
            jPanelFooter.setLayout(jPanel1Layout);
            // The leading gap, preferring 697 pixels and free to grow, pushes the button to the
            // right edge of the footer; the trailing container gap keeps a margin after it.
            jPanel1Layout.setHorizontalGroup(
                    jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                    .addContainerGap(697, Short.MAX_VALUE)
                                    .addComponent(mJButtonClose)
                                    .addContainerGap()));

            // Vertically, a growing gap above the button keeps it at the bottom of the footer.
            jPanel1Layout.setVerticalGroup(
                    jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(mJButtonClose)
                                    .addContainerGap())
            );

            // Browser view fills the center and the button footer sits below it.
            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);

            // Modality follows the constructor argument and the title is copied from the parent
            // frame.
            mJDialogMain = new JDialog(parent, modal);
            mJDialogMain.setTitle(parent.getTitle());
            mJDialogMain.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosing(java.awt.event.WindowEvent e) {
                        // The close box is ignored while the Close button is disabled, that is
                        // while a document load is being handled.
                        if (mJButtonClose.isEnabled()) {
                            closePage();
                        }
                }
            });

            // The window listener's windowClosing alone closes the page, through closePage.
            mJDialogMain.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            mJDialogMain.add(panelBody, BorderLayout.CENTER);
            // Fixed size of 680 by 890 pixels, centered over the parent frame.
            mJDialogMain.setSize(680, 890);
            mJDialogMain.setLocationRelativeTo(parent);

        // Local page path built from the application data folder with backslash separators, as on
        // Windows; loading it fires the listeners registered before this task was queued.
        String htmlFilePath = AppDataProps.get().getAppDataPath() + "\\datalogic-aladdin\\deviceAutoDetection\\index.html";
        mJxBrowser.navigation().loadUrl(htmlFilePath);
            // Shown only after the load request is issued; with a modal dialog this call does not
            // return until the dialog is hidden.
            mJDialogMain.setVisible(true);

        });

    }


    /**
     * Button handler; closes the page the same way the window listener does.
     */
    private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {
        closePage();
    }


    /**
     * Receives every LoadFinished event and does nothing with it.
     */
    private void onFrameLoadFinished(LoadFinished event) {
    }


    /**
     * Writes localized LRes strings into elements found by id; ifPresent skips any id the page
     * lacks. The two intro blocks use innerHtml, so their strings may carry markup, while the rest
     * set textContent as plain text.
     */
    private void localizeGUI(Element docElement) {
        if(docElement == null)  return;

        docElement.findElementById("idIntro1").ifPresent(   (btnElement) -> { btnElement.innerHtml(LRes.getString("DEVICE_AUTO_DETECTION_INTRO1")); }   );

        docElement.findElementById("idIntro2").ifPresent(   (btnElement) -> { btnElement.innerHtml(LRes.getString("DEVICE_AUTO_DETECTION_INTRO2")); }   );

        docElement.findElementById("btnSearchOnServicePort").ifPresent(     (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_ON_SERVICE_PORT")); }     );

        docElement.findElementById("lblCOMSelectionTitle").ifPresent(       (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_SELECTION_TITLE")); }     );
        docElement.findElementById("lblCOMPort").ifPresent(                 (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_PORT")); }     );
        docElement.findElementById("lblBaudrate").ifPresent(                (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_BAUDRATE")); }     );
        docElement.findElementById("lblParity").ifPresent(                  (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_PARITY")); }     );
        docElement.findElementById("lblDatabits").ifPresent(                (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_DATABITS")); }     );
        docElement.findElementById("lblStopbits").ifPresent(                (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_STOPBITS")); }     );
        docElement.findElementById("btnRefreshComPort").ifPresent(          (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_REFRESH")); }     );
        docElement.findElementById("btnSearchOnSelectedPort").ifPresent(    (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_SEARCH_ON")); }     );

        docElement.findElementById("lblETHSelectionTitle").ifPresent(            (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_ETH_SELECTION_TITLE")); }     );
        docElement.findElementById("lblETHHost").ifPresent(                      (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_ETH_HOST")); }     );
        docElement.findElementById("btnRefreshHost").ifPresent(                 (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_ETH_REFRESH")); }     );
        docElement.findElementById("btnSearchOnSelectedHost").ifPresent(        (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_ETH_SEARCH_ON")); }     );

        docElement.findElementById("lblETHCustomTitle").ifPresent(              (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_ETH_CUSTOM_TITLE")); }     );
        // The custom host label reuses the same host caption as the host select label.
        docElement.findElementById("lblETHCustomHost").ifPresent(                (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_ETH_HOST")); }     );
        // The custom host button shares its caption with the selected-host search button.
        docElement.findElementById("btnSearchOnCustomHost").ifPresent(          (btnElement) -> { btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_ETH_SEARCH_ON")); }     );

    }


    /**
     * Handles each finished frame document: blocks closing, shows a progress monitor, skips a
     * repeat of the last URL, then localizes the page, fills the serial selects, runs the network
     * search and attaches the handlers. The finally block stops the monitor and re-enables Close
     * on every exit, including the early return and any exception, which is only printed.
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {

      try {

        mJButtonClose.setEnabled(false);
        // Monitor is modal over the dialog, and it is the one the host-search wait loop below
        // polls for a stop request.
        mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
        mProgressMonitor.setCurrent(LRes.getString("MONITOR_WAITING_FOR_INIT_MSG"));


        //If the requested url is the same as previous, exit
        String sURL = event.navigation().browser().url();
        // Compared case-insensitively; the return still runs the finally block, so a repeat load
        // ends with the monitor shown, closed and no page setup done.
        if(msURL.equalsIgnoreCase(sURL)) {
            return;
        }
        msURL = sURL;

        // Nested ifPresent calls mean nothing below runs if the frame has no document or the
        // document has no root element.
        event.frame().document().ifPresent( (document) -> {

            //--------------------------------------------
            // Rendered DOM, may used as DocElement
            //--------------------------------------------
            mJxDocument = document;

            document.documentElement().ifPresent( (documentElement) -> {

                // Root element is kept in a field and localized before any element is wired.
                mJxDocElement = documentElement;
                localizeGUI(documentElement);

                // Service-port button fires SEARCH_ON_SERVICE_PORT with no payload; the false
                // argument registers the listener for the bubbling phase, not capture.
                mJxDocElement.findElementById("btnSearchOnServicePort").ifPresent( (btnElement) -> {

                    btnElement.addEventListener(EventType.CLICK, (eClick) -> {

                        this.firePropertyChange(SEARCH_ON_SERVICE_PORT, null, null);

                    }, false);

                });


                //-------------------------------
                // Manage COM Port
                //-------------------------------

                HHRSerialUtility.clearPortList();
                // With the port-list clear just before it, rereads the connection parameters
                // before the ConnectionLine arrays are copied into the selects below.
                ConnectionLine.readParamList();

                // Each select is found, kept in its field, emptied, refilled with one option per
                // array entry (value and text alike) and enabled; an empty array leaves an enabled
                // but empty select.
                mJxDocElement.findElementById("selectCOMPort").ifPresent( (btnElement) -> {

                            if(mProgressMonitor != null) {
                                mProgressMonitor.setCurrent(LRes.getString("MONITOR_WAITING_FOR_COM_SEARCH_MSG"));
                            }

                            mJxElementSelectPort = btnElement;

                            // Existing children are removed one by one so no earlier option
                            // remains before the refill.
                            mJxElementSelectPort.children().forEach( (item) -> mJxElementSelectPort.removeChild(item));
                            for (int i = 0; i < ConnectionLine.portNames.length; i++) {
                                addSelectOption(mJxElementSelectPort, ConnectionLine.portNames[i], ConnectionLine.portNames[i]);
                            }
                            enableElement(btnElement);
                        });


                // Baud rate, parity, data bits and stop bits follow the same pattern as the port
                // select, each from its own ConnectionLine array.
                mJxDocElement.findElementById("selectBaudrate").ifPresent( (btnElement) -> {
                            mJxElementSelectBaudrate = btnElement;
                            mJxElementSelectBaudrate.children().forEach( (item) -> mJxElementSelectBaudrate.removeChild(item));
                            for (int i = 0; i < ConnectionLine.baudRate.length ; i++) {
                                addSelectOption(mJxElementSelectBaudrate, ConnectionLine.baudRate[i], ConnectionLine.baudRate[i]);
                            }
                            enableElement(btnElement);
                        });

                mJxDocElement.findElementById("selectParity").ifPresent( (btnElement) -> {
                            mJxElementSelectParity = btnElement;
                            mJxElementSelectParity.children().forEach( (item) -> mJxElementSelectParity.removeChild(item));
                            for (int i = 0; i < ConnectionLine.parity.length; i++) {
                                addSelectOption(mJxElementSelectParity, ConnectionLine.parity[i], ConnectionLine.parity[i]);
                            }
                            enableElement(btnElement);
                        });

                mJxDocElement.findElementById("selectDatabit").ifPresent( (btnElement) -> {
                            mJxElementSelectDatabit = btnElement;
                            mJxElementSelectDatabit.children().forEach( (item) -> mJxElementSelectDatabit.removeChild(item));
                            for (int i = 0; i < ConnectionLine.dataBit.length; i++) {
                                addSelectOption(mJxElementSelectDatabit, ConnectionLine.dataBit[i], ConnectionLine.dataBit[i]);
                            }
                            enableElement(btnElement);
                        });

                mJxDocElement.findElementById("selectStopbit").ifPresent( (btnElement) -> {
                            mJxElementSelectStopbit = btnElement;
                            mJxElementSelectStopbit.children().forEach( (item) -> mJxElementSelectStopbit.removeChild(item));
                            for (int i = 0; i < ConnectionLine.stopBit.length; i++) {
                                addSelectOption(mJxElementSelectStopbit, ConnectionLine.stopBit[i], ConnectionLine.stopBit[i]);
                            }
                            enableElement(btnElement);
                        });

                // Refresh repeats the parameter read and rebuilds only the port select; the other
                // four selects keep their options.
                mJxDocElement.findElementById("btnRefreshComPort").ifPresent( (btnElement) -> {

                            btnElement.addEventListener(EventType.CLICK, (eClick) -> {

                                try {

                                    // The refresh monitor is modal over the parent frame, not the
                                    // dialog, and replaces the field; it is created before the
                                    // enabled check, and the finally block stops it either way.
                                    mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJFrameParent, true, false);
                                    mProgressMonitor.setCurrent(LRes.getString("MONITOR_WAITING_FOR_COM_REFRESH_MSG"));

                                    // Refresh reads the port list again, as at load, and
                                    // rebuilds the port select from ConnectionLine.portNames.
                                    if(isElementEnable(btnElement)) {
                                        HHRSerialUtility.clearPortList();
                                        ConnectionLine.readParamList();

                                        mJxElementSelectPort.children().forEach( (item) -> mJxElementSelectPort.removeChild(item));
                                        for (int i = 0; i < ConnectionLine.portNames.length; i++) {
                                            addSelectOption(mJxElementSelectPort, ConnectionLine.portNames[i], ConnectionLine.portNames[i]);
                                        }

                                    }

                                }
                                catch(Exception ex) { ex.printStackTrace(); }
                                finally { ProgressUtil.stopMonitor(mProgressMonitor); }

                            }, false);

                        });

                // Joins RS232 and the five selected values with colons: with port P, rate R,
                // parity A, data bits D and stop bits S the line is RS232:P:R:A:D:S. The map holds
                // P mapped to a list with that single line and is sent as the new value of
                // SEARCH_ON_SELECTED_PORT.
                mJxDocElement.findElementById("btnSearchOnSelectedPort").ifPresent( (btnElement) -> {

                            btnElement.addEventListener(EventType.CLICK, (eClick) -> {

                                if(isElementEnable(btnElement)) {
                                    Map selectedPortMap = new LinkedHashMap();
                                    List connectionList = new ArrayList();

                                    // A select with nothing selected yields an empty string, which
                                    // leaves an empty field between two colons.
                                    String selectedPortName = getSelectedOptionValue(mJxElementSelectPort);
                                    String selectedBaudrate = getSelectedOptionValue(mJxElementSelectBaudrate);
                                    String selectedParity   = getSelectedOptionValue(mJxElementSelectParity);
                                    String selectedDatabit  = getSelectedOptionValue(mJxElementSelectDatabit);
                                    String selectedStopbit  = getSelectedOptionValue(mJxElementSelectStopbit);

                                    String line = "RS232" + ":" + selectedPortName;
                                    line = line + ":" + selectedBaudrate;
                                    line = line + ":" + selectedParity;
                                    line = line + ":" + selectedDatabit;
                                    line = line + ":" + selectedStopbit;

                                    connectionList.add(line);

                                    selectedPortMap.put(selectedPortName, connectionList);

                                    this.firePropertyChange(SEARCH_ON_SELECTED_PORT, null, selectedPortMap);
                                }

                            }, false);

                        });


                //-------------------------------
                // Manage Ethernet
                //-------------------------------

                Runnable runnableEthernetSocket = () -> {

                    // The background search fills the host select in four passes: TCP, UDP, then
                    // two result lists from one mDNS search. Results are appended without a
                    // duplicate check, so a host found by several passes appears more than once.
                    mJxDocElement.findElementById("selectIPHost").ifPresent( (btnElement) -> {
                        mJxElementSelectIPHost = btnElement;
                        // Old host options are removed first, so each run starts from an empty
                        // select.
                        mJxElementSelectIPHost.children().forEach( (item) -> mJxElementSelectIPHost.removeChild(item));

                        /**
                         * Search with TCP socket
                         */
                        List<String> ipList = new ArrayList<String>();
                        // Each search fills the list passed to it; an empty result is only
                        // reported on standard output.
                        HHRSocket.searchSyncByTCPSocket(ipList);

                        if (!ipList.isEmpty()) {
                            for (String ip : ipList) {
                                addSelectOption(mJxElementSelectIPHost, ip, ip);
                            }
                        } else {
                            System.out.println("-- DEVICE IS NOT FOUND ON TCP --");
                        }


                        /**
                         * Search with UDP socket
                         */
                        List<String> udpInfoList = new ArrayList<String>();
                        HHRSocket.searchSyncByUDPSocket(udpInfoList);

                        if (udpInfoList.isEmpty()) {
                            System.out.println("-- DEVICE IS NOT FOUND ON UDP --");
                        } else {
                            for (String info : udpInfoList) {
                                // Each UDP entry is split on colons; only entries whose first
                                // field matches NP40ProtocolParameter.constSubservice1 are used,
                                // and their second field goes through HHRSocket.getIp to give the
                                // option value.
                                String[] params = info.split(":");
                                if (params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice1)) {
                                    String ip = HHRSocket.getIp(params[1]);
                                    addSelectOption(mJxElementSelectIPHost, ip, ip);
                                }
                            }
                        }


                        /**
                         * Search with MDNS ssh
                         */
                        List<String> mDNSInfoList = new ArrayList<String>();
                        List<DeviceId> mDNSInfoListUpdated = new ArrayList<DeviceId>();
                        // One mDNS search fills two lists: plain addresses, added as they are, and
                        // DeviceId entries, whose connection lines are turned into addresses
                        // below.
                        HHRSocket.searchDeviceByMDNS(mDNSInfoList, mDNSInfoListUpdated);

                        if (mDNSInfoList.isEmpty()) {
                            System.out.println("-- DEVICE IS NOT FOUND WITH mDNS on ssh --");
                        } else {
                            for (String ip : mDNSInfoList) {
                                addSelectOption(mJxElementSelectIPHost, ip, ip);
                            }
                        }


                        /**
                         * Search with MDNS datalogicscanner
                         */
                        if (mDNSInfoListUpdated.isEmpty()) {
                            System.out.println("-- DEVICE IS NOT FOUND WITH mDNS on datalogicscanner --");
                        } else {
                            for (DeviceId id : mDNSInfoListUpdated) {
                                String ip = HHRSocket.getIpByConnectionLine(id.getConnectionLine());
                                // Devices for which no address is derived from the connection line
                                // are skipped.
                                if(ip != null) {
                                    addSelectOption(mJxElementSelectIPHost, ip, ip);
                                }
                            }
                        }


                    });

                };

                // The search runs on its own thread while this handler waits in the polling loop
                // below.
                Thread threadEthernetSocket = new Thread(runnableEthernetSocket);
                threadEthernetSocket.start();

                if(mProgressMonitor != null) {
                    mProgressMonitor.setCurrent(LRes.getString("MONITOR_WAITING_FOR_HOST_SEARCH_MSG"));
                }
                // Polls every 300 ms until the search thread ends or the user stops the monitor.
                // Stopping only ends the wait: the thread is not interrupted and may keep adding
                // hosts while the rest of the page is wired.
                while(threadEthernetSocket.isAlive() && !mProgressMonitor.isStopped()) {
                    try { Thread.sleep(300); } catch (Exception ex) { ex.printStackTrace(); }
                }


                // Refresh clears the host select and repeats the four searches directly in the
                // click handler, with no separate thread; its monitor is modal over the parent
                // frame and is stopped in finally.
                mJxDocElement.findElementById("btnRefreshHost").ifPresent( (btnElement) -> {

                            btnElement.addEventListener(EventType.CLICK, (eClick) -> {

                                 if(isElementEnable(btnElement)) {

                                     try {

                                         mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJFrameParent, true, false);
                                         mProgressMonitor.setCurrent(LRes.getString("MONITOR_WAITING_FOR_HOST_REFRESH_MSG"));

                                         mJxElementSelectIPHost.children().forEach( (item) -> mJxElementSelectIPHost.removeChild(item));

                                         /**
                                          * Search with TCP socket
                                          */
                                         List<String> ipList = new ArrayList<String>();
                                         HHRSocket.searchSyncByTCPSocket(ipList);

                                         if (!ipList.isEmpty()) {
                                             for (String ip : ipList) {
                                                 addSelectOption(mJxElementSelectIPHost, ip, ip);
                                             }
                                         } else {
                                             System.out.println("-- DEVICE IS NOT FOUND ON ETHERNET --");
                                         }


                                         /**
                                          * Search with UDP socket
                                          */
                                         List<String> udpInfoList = new ArrayList<String>();
                                         HHRSocket.searchSyncByUDPSocket(udpInfoList);

                                         if (udpInfoList.isEmpty()) {
                                             System.out.println("-- DEVICE IS NOT FOUND ON UDP --");
                                         } else {
                                             for (String info : udpInfoList) {
                                                 String[] params = info.split(":");
                                                 if (params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice1)) {
                                                     String ip = HHRSocket.getIp(params[1]);
                                                     addSelectOption(mJxElementSelectIPHost, ip, ip);
                                                 }
                                             }
                                         }


                                         /**
                                          * Search with MDNS ssh
                                          */
                                         List<String> mDNSInfoList = new ArrayList<String>();
                                         List<DeviceId> mDNSInfoListUpdated = new ArrayList<DeviceId>();
                                         HHRSocket.searchDeviceByMDNS(mDNSInfoList, mDNSInfoListUpdated);

                                         if (mDNSInfoList.isEmpty()) {
                                             System.out.println("-- DEVICE IS NOT FOUND WITH mDNS on ssh --");
                                         } else {
                                             for (String ip : mDNSInfoList) {
                                                 addSelectOption(mJxElementSelectIPHost, ip, ip);
                                             }
                                         }


                                         /**
                                          * Search with MDNS datalogicscanner
                                          */
                                         if (mDNSInfoListUpdated.isEmpty()) {
                                             System.out.println("-- DEVICE IS NOT FOUND WITH mDNS on datalogicscanner --");
                                         } else {
                                             for (DeviceId id : mDNSInfoListUpdated) {
                                                 String ip = HHRSocket.getIpByConnectionLine(id.getConnectionLine());
                                                 if(ip != null) {
                                                     addSelectOption(mJxElementSelectIPHost, ip, ip);
                                                 }
                                             }
                                         }

                                     }
                                     catch(Exception ex) { ex.printStackTrace(); }
                                     finally { ProgressUtil.stopMonitor(mProgressMonitor); }


                                }

                            }, false);

                        });

                // The selected host value is passed through HHRSocket.getIp and then turned into a
                // connection line; for an address A the map key is ETHERNET:A. It is sent as
                // SEARCH_ON_SELECTED_PORT, the same event a serial choice uses.
                mJxDocElement.findElementById("btnSearchOnSelectedHost").ifPresent( (btnElement) -> {

                            btnElement.addEventListener(EventType.CLICK, (eClick) -> {

                                if(isElementEnable(btnElement)) {

                                    Map selectedPortMap = new LinkedHashMap();
                                    List connectionList = new ArrayList();

                                    String ip = getSelectedOptionValue(mJxElementSelectIPHost);
                                    ip = HHRSocket.getIp(ip);
                                    String line = HHRSocket.getConnectionLineByIp(ip);
                                    connectionList.add(line);

                                    selectedPortMap.put("ETHERNET:" + ip, connectionList);

                                    this.firePropertyChange(SEARCH_ON_SELECTED_PORT, null, selectedPortMap);
                                }

                            }, false);

                        });

                // The input's change listener, registered for the capture phase, enables the
                // custom-host button when the text is non-empty and disables it when the text is
                // cleared; the button field it uses is set by the next lookup.
                mJxDocElement.findElementById("inputIPHost").ifPresent( (btnElement) -> {
                    mJxElementInputIPHost = btnElement;
                    btnElement.addEventListener( EventType.CHANGE, (eChange) -> {

                        // getElementText returns an empty string for a null or non-text element,
                        // which keeps the button disabled.
                        String ip = getElementText(mJxElementInputIPHost);
                        if(!ip.isEmpty()) {
                            enableElement(mJxElementBtnSearchOnCustomHost);
                        } else {
                            disableElement(mJxElementBtnSearchOnCustomHost);
                        }

                    }, true);
                });

                // The custom host button uses the typed text the same way the selected-host button
                // uses the select value, building an ETHERNET key and one connection line.
                mJxDocElement.findElementById("btnSearchOnCustomHost").ifPresent( (btnElement) -> {
                    mJxElementBtnSearchOnCustomHost = btnElement;
                    btnElement.addEventListener(EventType.CLICK, (eClick) -> {

                                if(isElementEnable(btnElement)) {

                                    Map selectedPortMap = new LinkedHashMap();
                                    List connectionList = new ArrayList();

                                    String ip = getElementText(mJxElementInputIPHost);
                                    ip = HHRSocket.getIp(ip);
                                    String line = HHRSocket.getConnectionLineByIp(ip);
                                    connectionList.add(line);

                                    selectedPortMap.put("ETHERNET:" + ip, connectionList);

                                    this.firePropertyChange(SEARCH_ON_SELECTED_PORT, null, selectedPortMap);
                                }

                            }, false);

                    // Starts disabled, so the button only works after a change event has left text
                    // in the input.
                    disableElement(btnElement);
                });




            });

        });

       }
       catch(Exception ex) { ex.printStackTrace(); }
       finally { ProgressUtil.stopMonitor(mProgressMonitor); mJButtonClose.setEnabled(true); }
    }



    /**
     * Appends an option with the given value and text to a select; the element must be a
     * SelectElement, and the option is created from mJxDocument, the document of the last handled
     * load. A null element is ignored.
     */
    private void addSelectOption(Element element, String val, String text) {
        if(element == null) // Exit if this is null
            return;

        SelectElement selectElement = (SelectElement) element;

        OptionElement opt = (OptionElement) mJxDocument.createElement("option");
        opt.putAttribute("value", val);
        opt.textContent(text);

        selectElement.appendChild(opt);
    }


    /**
     * Returns the value attribute of the first selected option, scanning in document order, or an
     * empty string when no option is selected.
     */
    private String getSelectedOptionValue(Element element) {
        SelectElement selectElement = (SelectElement) element;

        Iterator it = selectElement.options().iterator();
        while(it.hasNext()) {
            OptionElement optionElement = (OptionElement)it.next();
            if(optionElement.isSelected()) {
                return optionElement.attributeValue("value");
            }
        }

        return "";
    }


    /**
     * Reads text according to the element kind, judged from its XPath: a text input gives its
     * current value, a label its text content, and anything else, like null, gives an empty
     * string.
     */
    private String getElementText(Element element) {
        if(element == null) // Exit if this is null
            return "";

        String text = "";
        String xPath = element.xPath();

        // These are substring checks on the XPath, not tag comparisons, so the type attribute is
        // also checked before casting to InputElement.
        if(xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("text")) {
            text = ((InputElement) element).value();
        } else if(xPath.contains("label")) {
            text = element.textContent();
        }

        return text;
    }


    /**
     * Enabling removes the disabled attribute; for buttons it also rewrites the whole class
     * attribute without the disabled class, replacing any classes the page had set.
     */
    private void enableElement(Element element) {
        if(element == null) // Exit if this is null
            return;

        String xPath = element.xPath();
        if(xPath.contains("button")) {
            element.putAttribute("class", "btn btn-outline-warning btn-lg");
        }
        element.removeAttribute("disabled");
    }


    /**
     * Mirror of enableElement: buttons get the same class list plus disabled, and every element
     * gets an empty disabled attribute.
     */
    private void disableElement(Element element) {
        if(element == null) // Exit if this is null
            return;

        String xPath = element.xPath();
        if(xPath.contains("button")) {
            element.putAttribute("class", "btn btn-outline-warning btn-lg disabled");
        }
        element.putAttribute("disabled", "");
    }


    /**
     * Enabled means the disabled attribute is absent; a null element counts as disabled, so click
     * handlers that check it do nothing.
     */
    private boolean isElementEnable(Element element) {
        if(element == null) // Exit if this is null
            return false;

        return !element.hasAttribute("disabled");
    }



    /**
     * Standalone entry point: sets the Nimbus look and feel when it is installed, logging any
     * failure at SEVERE, then queues a print of END TEST on the event thread; it builds no page.
     */
    public static void main(String args[]) {

        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                System.out.print("END TEST");
            }
        });
    }

}
