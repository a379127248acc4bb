package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.macro.MacroController;
import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.upgrade.ResourceUpdater;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.Localization;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;
import com.teamdev.jxbrowser.zoom.Zoom;
import com.teamdev.jxbrowser.zoom.ZoomLevel;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.swing.SplashWindow;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.apache.log4j.Category;

/**
 * The main window: shows the home page in the primary browser and opens the other pages.
 */
public class HomePage extends Model {
    /** Logger.*/
    private static Category log = Category.getInstance(HomePage.class.getName());

    /** Zoom levels the zoom buttons step through. */
    private static final ZoomLevel[] ZOOM_LEVELS = { ZoomLevel.P_25, ZoomLevel.P_33, ZoomLevel.P_50, ZoomLevel.P_67,
            ZoomLevel.P_75, ZoomLevel.P_80, ZoomLevel.P_90, ZoomLevel.P_100, ZoomLevel.P_110, ZoomLevel.P_125,
            ZoomLevel.P_150, ZoomLevel.P_175, ZoomLevel.P_200 };

    /** Main window. */
    public JFrame mJFrameMain = null;

    /** Jx Browser instance. */
    public Browser mJxBrowser = null;

    /** Jx Document instance of the home page. */
    public Document mJxDocument = null;

    /** Jx Document Element instance of the home page; null until the page is loaded. */
    public Element mJxDocElement = null;

    /** Main frame of the home page. */
    public Frame mJxFrame = null;

    /** Open product tabs: tab link href to the device manager of that tab. */
    public Map<String, DeviceManager> mProductTabMap = new ConcurrentHashMap<>();

    /** True while a product page is the visible view. */
    public volatile boolean beingProductPage = false;

    private final Localization mLocalization;

    private final ProductPage mProductPage = new ProductPage(this);

    private boolean mIsClosed = false;

    /** The updater, once it has been started; null while updates have not run. */
    private ResourceUpdater mUpdater = null;

    /** Device search and alive check of the home page's device list. */
    public final DeviceConnectionDetectAndMonitor mDeviceMonitor = new DeviceConnectionDetectAndMonitor(this);

    private boolean mDevicesShown = false;

    /** The terminal page: the engine keeps one browser for it while the other pages come and go. */
    private final ExpandableTerminalPage mTerminalPage;

    /** The detection and image capture pages while they are open: a second click leaves the open one alone. */
    private volatile DeviceDetectionPage mDetectionPage = null;
    private volatile ImageCapturePage mImageCapturePage = null;

    public HomePage(Localization localization) {
        super();
        mLocalization = localization;

        mJxBrowser = ChromiumEngine.getInstance().getPrimaryBrowser(HomePage.class.getName());
        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> {
            onDocumentLoadFinished(event);
        });

        BrowserView view = BrowserView.newInstance(mJxBrowser);
        view.dragAndDrop().disable();

        mJFrameMain = new JFrame(ARes.getApplicationName());
        mJFrameMain.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        mJFrameMain.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closePage();
            }
        });
        mJFrameMain.add(view, BorderLayout.CENTER);
        mJFrameMain.setSize(1024, 768);
        mJFrameMain.setLocationRelativeTo(null);
        mTerminalPage = new ExpandableTerminalPage(mJFrameMain);

        mJxBrowser.navigation().loadUrl(AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/index.html");
    }

    /**
     * Show the main window and take the splash away.
     */
    public void openPage() {
        SwingUtilities.invokeLater(() -> {
            mJFrameMain.setVisible(true);
            SplashWindow.disposeSplash();
        });
        if ("true".equals(ConfigProps.get().getAutomaticUpdates())) {
            runUpdater(updater -> updater.startSearchingFile(null));
        }
    }

    /** The updater shows its state in the system tray where there is one; if it cannot start, the program goes on. */
    private void runUpdater(Consumer<ResourceUpdater> action) {
        try {
            mUpdater = ResourceUpdater.getInstance();
            action.accept(mUpdater);
        } catch (Exception ex) {
            log.error("The updater cannot run", ex);
        }
    }

    /**
     * Close the main window; HOME_PAGE_CLOSED is fired once.
     */
    public synchronized void closePage() {
        if (mIsClosed) {
            return;
        }
        mIsClosed = true;
        if (mUpdater != null && mUpdater.statusUpdateApplicationProperties) {
            mUpdater.copyApplicationProperties();
        }
        mJFrameMain.setVisible(false);
        mJFrameMain.dispose();
        firePropertyChange("HOME_PAGE_CLOSED", false, true);
    }

    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
        event.frame().document().ifPresent(document -> {
            document.documentElement().ifPresent(documentElement -> {
                mJxFrame = event.frame();
                mJxDocument = document;
                localizeGUI(documentElement);
                addButtonListeners(documentElement);
                mJxDocElement = documentElement;
                showDetectedDevices();
            });
        });
    }

    private void localizeGUI(Element docElement) {
        localize(docElement, "btnSearchDevices", "HOME_PAGE_SEARCH_DEVICES");
        localize(docElement, "btnDeviceDetection", "HOME_PAGE_DEVICE_DETECTION");
        localize(docElement, "titleDetectedDevices", "HOME_PAGE_DETECTED_DEVICES");
        localize(docElement, "btnSecureUserLevels", "HOME_PAGE_SECURE_USER_LEVELS");
        localize(docElement, "btnCheckUpdates", "HOME_PAGE_CHECK_UPDATES");
        localize(docElement, "btnFirmwareUpgrade", "HOME_PAGE_FIRMWARE_UPGRADE");
        localize(docElement, "btnImageCapture", "HOME_PAGE_IMAGE_CAPTURE");
        localize(docElement, "btnTerminal", "HOME_PAGE_TERMINAL");
        localize(docElement, "btnMacro", "HOME_PAGE_MACRO");
        localize(docElement, "labelZoom", "HOME_PAGE_ZOOM");
        localize(docElement, "labelPagesZoom", "HOME_PAGE_PAGES_ZOOM");
        localize(docElement, "btnZoomSave", "HOME_PAGE_ZOOM_SAVE");
    }

    private void localize(Element docElement, String id, String key) {
        docElement.findElementById(id).ifPresent(element -> element.textContent(LRes.getString(key)));
    }

    private void addButtonListeners(Element docElement) {
        onClick(docElement, "btnSearchDevices", () -> mDeviceMonitor.startDeviceSearchWorker(null));
        onClick(docElement, "btnDeviceDetection", this::openDeviceDetectionPage);
        onClick(docElement, "btnZoomIn", () -> zoom(false, 1));
        onClick(docElement, "btnZoomOut", () -> zoom(false, -1));
        onClick(docElement, "btnPagesZoomIn", () -> zoom(true, 1));
        onClick(docElement, "btnPagesZoomOut", () -> zoom(true, -1));
        onClick(docElement, "btnZoomSave", () -> ChromiumEngine.getInstance().SaveAllDefaultZoomLevels());
        onClick(docElement, "btnCheckUpdates", () -> runUpdater(updater -> {
            updater.startSearchingFileForApplicationProperties();
            updater.setLatestVersionNotification(true);
            updater.startSearchingFileForVersionProperties();
        }));
        onClick(docElement, "btnSecureUserLevels", () -> new SecureUserLevelsPage(mJFrameMain).openPage(true));
        onClick(docElement, "btnFirmwareUpgrade", () -> new FirmwareUpgradePage(mJFrameMain)
                .openPage(true, DeviceConnectionDetectAndMonitor.detectedDevIdList));
        onClick(docElement, "btnImageCapture", () -> openImageCapturePage());
        onClick(docElement, "btnTerminal", () -> mTerminalPage.openPage(false));
        onClick(docElement, "btnMacro", () -> new MacroController(mJFrameMain).openMacroPage());
        showZoomPercent(docElement, false);
        showZoomPercent(docElement, true);
        mProductPage.addButtonListeners(docElement);
    }

    /** A device of the list clicked: its product tab (ProductPage). */
    public void onClickOnDevice(DeviceId deviceId) {
        mProductPage.open(deviceId);
    }

    /** The home view shown: the first time the full device search and the alive check start, later the list is rebuilt. */
    private void showDetectedDevices() {
        if (mDevicesShown) {
            mDeviceMonitor.updateGUIForDeviceSearchWorker();
            return;
        }
        mDevicesShown = true;
        mDeviceMonitor.startDeviceSearchWorker(null);
        mDeviceMonitor.startCheckDeviceConnectionAlive();
    }

    /** The detection page on the main window; the search runs on what the user chose there. */
    @SuppressWarnings("rawtypes")
    private void openDeviceDetectionPage() {
        if (mDetectionPage != null) {
            return;
        }
        DeviceDetectionPage page = new DeviceDetectionPage(mJFrameMain, false);
        page.addPropertyChangeListener(DeviceDetectionPage.DEVICE_DETECTION_PAGE_CLOSED, e -> mDetectionPage = null);
        page.addPropertyChangeListener(DeviceDetectionPage.SEARCH_ON_SERVICE_PORT, e -> mDeviceMonitor.startDeviceSearchWorker(null));
        page.addPropertyChangeListener(DeviceDetectionPage.SEARCH_ON_SELECTED_PORT, e -> mDeviceMonitor.startDeviceSearchWorker((Map) e.getNewValue()));
        mDetectionPage = page;
        page.openPage();
    }

    /** Image capture for the selected device; FRS devices capture single images only. */
    private void openImageCapturePage() {
        if (mImageCapturePage != null) {
            return;
        }
        DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
        if (deviceManager == null) {
            JOptionPane.showMessageDialog(mJFrameMain, LRes.getString("TERMINAL_PAGE_NO_DEVICE"),
                    LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        boolean isFRS = deviceManager.isFRS();
        ImageCapturePage page = new ImageCapturePage(mJFrameMain, false, deviceManager, isFRS, isFRS, isFRS, false);
        page.addPropertyChangeListener(ImageCapturePage.IMAGE_CAPTURE_PAGE_CLOSED, e -> mImageCapturePage = null);
        mImageCapturePage = page;
        page.openPage();
    }

    private void onClick(Element docElement, String id, Runnable action) {
        docElement.findElementById(id).ifPresent(element -> {
            element.addEventListener(EventType.CLICK, event -> {
                try {
                    action.run();
                } catch (Exception ex) {
                    log.error("Action of " + id + " failed", ex);
                }
            }, false);
        });
    }

    /** One zoom level up or down for the home page, or for the pages opened in dialogs (secondary browser). */
    private void zoom(boolean pages, int step) {
        ChromiumEngine engine = ChromiumEngine.getInstance();
        Zoom zoom = pages ? engine.getSecondaryBrowserZoom() : engine.getPrimaryBrowserZoom();
        double current = zoom.level().value();
        int index = 0;
        while (index < ZOOM_LEVELS.length - 1 && ZOOM_LEVELS[index].value() < current) {
            index++;
        }
        index = Math.max(0, Math.min(ZOOM_LEVELS.length - 1, index + step));
        zoom.level(ZOOM_LEVELS[index]);
        if (pages) {
            // the next page opened gets a browser of its own, drawn at the engine's default level
            engine.SaveAllDefaultZoomLevels();
        }
        showZoomPercent(mJxDocElement, pages);
    }

    private void showZoomPercent(Element docElement, boolean pages) {
        docElement.findElementById(pages ? "pagesZoomPercent" : "zoomPercent").ifPresent(element -> {
            element.textContent(pages ? ChromiumEngine.getInstance().getSecondaryZoomPercent()
                    : ChromiumEngine.getInstance().getPrimaryZoomPercent());
        });
    }
}
