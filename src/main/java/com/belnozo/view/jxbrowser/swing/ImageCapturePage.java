/*
 * Runs a capture dialog that shows a local HTML page in an embedded JxBrowser view, binds its
 * sliders, selects and buttons to Java handlers, and drives image capture on the device held by a
 * DeviceManager. The constructor prepares a capture task (ReadImageTaskOEM for OEM scan engines,
 * ReadImageTaskMuseo otherwise), builds the dialog on the Swing event thread and loads index.html.
 * Once the document loads, elements are bound and an "Empty" tab is added; once loading finishes,
 * startEngine runs. Received images come back through imageReadyAction, are written under
 * temp/images and shown as tabs; closePage stops the engine, deletes that folder and fires
 * IMAGE_CAPTURE_PAGE_CLOSED.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.data.configuration.Imager;
import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.ReadImageTaskOEM;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.BMPFile;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.input.PressKeyCallback;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.event.KeyPressed;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import jssc.SerialPortList;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.hhr.readimage2D.ImageReadyAction;
import legacy.smart.hhr.readimage2D.ReadImageTaskMuseo;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JException;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

/**
 * Extends the JGoodies Model so that other code can listen for property changes; the only property
 * fired here is IMAGE_CAPTURE_PAGE_CLOSED, at the end of closePage.
 */
public class ImageCapturePage extends Model {

    /**
     * Used only by the debug lines in imageReady; every other trace in this class goes to
     * System.out.
     */
    static Category log = Category.getInstance(ImageCapturePage.class.getName());

    /**
     * Property name fired by closePage with null old and new values, so listeners have to react to
     * the name alone and not to a value.
     */
    public static final String IMAGE_CAPTURE_PAGE_CLOSED = "IMAGE_CAPTURE_PAGE_CLOSED";
    /**
     * Stays null until the invokeLater block in initializeComponents runs on the event thread, and
     * is set back to null by closePage; openPage checks for null because of both.
     */
    private javax.swing.JDialog mJDialogMain = null;
    /**
     * Owner window for the progress monitors created in imageReady and onDocumentLoadFinished.
     */
    private java.awt.Window mWindowParent = null;
    private javax.swing.JButton mJButtonClose = null;
    //jxBrowser - display html pages in swing applications
    private Browser mJxBrowser = null;
    /**
     * Set in onDocumentLoadFinished. addNewCapturedImage, removeCapturedImage and
     * selectCapturedImage return early while it is null, so images that arrive before the page has
     * loaded are not shown.
     */
    private Document mJxDocument = null;
    /**
     * Root element of the loaded page; the capture threads and addImage look up the mode labels
     * through it, so it must be set before any capture button can be clicked.
     */
    private Element mJxDocElement = null;
    /**
     * The slider input and its view label below form a pair: setJxElementBrightnessView writes
     * both, while updateImageCapturesParameters reads only the view label's text.
     */
    private Element mJxElementInputBrightness = null;
    private Element mJxElementBrightnessView = null;
    /**
     * Same pairing as for brightness: the slider's value attribute and the view label are written
     * together, and the label text is what gets parsed.
     */
    private Element mJxElementInputContrast = null;
    private Element mJxElementContrastView = null;
    /**
     * Select elements that updateImageCapturesParameters walks to find the selected option; its
     * selected value is sent to the task as the sensor ID.
     */
    private Element mJxElementSensorTypeSelection = null;
    private Element mJxElementImageFormatSelection = null;
    /**
     * Last option values sent to the task; each is overwritten on every parameter update in which
     * an option of that select is selected.
     */
    private String sensorType = "";
    private String imageFormat = "";
    private Element mJxElementBtnImgCaptureAuto = null;
    private Element mJxElementBtnImgCaptureOnTrigger = null;
    private Element mJxElementBtnImgCaptureOnDecode = null;
    private Element mJxElementBtnImgCaptureSequence = null;
    private Element mJxElementBtnImgCaptureWithPreview = null;
    /**
     * The tab header list ("ImagesTab") and the tab pane container ("myTabContent"); both are
     * emptied when the page loads and then hold one tab and pane per shown image.
     */
    private Element mJxElementImagesTabList = null;
    private Element mJxElementImagesTabContent = null;
    /**
     * Ids of the images shown as tabs, newest first, because addNewCapturedImage inserts at index
     * 0. After a tab is closed the image at index 0 is selected, and an empty list brings back the
     * "Empty" placeholder.
     */
    private List mImgIdsList = new ArrayList();
    /**
     * These four flags come from the constructor and are applied only once, when the document
     * loads, by hiding the matching buttons or sensor controls with display:none.
     */
    private boolean disableondecodelabel = false;
    private boolean disableimagecapturewithpreview = false;
    private boolean disableimagecapturesequence = false;
    private boolean disableSensorOptions = false;
    /**
     * Holds the result of the last startCapture call. onSensorTypeSelectionChanged restarts the
     * capture only while it is true, and stopEngine clears it.
     */
    private boolean captureStarted = false;
    /**
     * Mode code passed to startCapture: auto sets "00", trigger "11", decode "21", sequence "25"
     * and preview "07". addImage reads it to pick the file name prefix and to decide whether to
     * show the decoded label, which happens only for "21".
     */
    private String mCaptureMode = "";
    /**
     * Values parsed from the view labels on each update, or zeroed by
     * resetImageCapturesParameters, and then passed to the active task.
     */
    private int mContrastValue = 0;
    private int mBrightnessValue = 0;
    private DeviceManager mDeviceManager = null;
    private Connection mConnection = null;
    /**
     * Created only for non-OEM devices; for OEM scan engines it stays null and the OEM task is
     * used instead, so every use here sits behind an isOemScanEngine check.
     */
    private ReadImageTaskMuseo mReadImageTask = null;
    // image task for OEM devices
    private ReadImageTaskOEM mReadImageTaskOEM = null;
    private DeviceMuseo mDeviceMuseo = null;
    /**
     * Shared by all the callbacks and handlers: each new monitor replaces the reference and the
     * finally blocks stop whatever it currently points to. The field is never cleared, so a later
     * stop call reaches a monitor that has already been stopped.
     */
    private JmProgressMonitor monitor = null;

    /**
     * Folder temp/images under the application data path; images are written there and closePage
     * deletes its entries and then the folder itself.
     */
    private File customDir;

    /**
     * Swing panel under the browser view that shows live frames while the preview mode "07" runs;
     * it is hidden whenever a still image arrives, on errors and on reset.
     */
    public javax.swing.JPanel videoImage;
    public javax.swing.JLabel labelImageToShow;
    public javax.swing.JLabel labelFPS;
    /**
     * FPS state used by updateVideoImage: the time of the last frame, a running sum of per-frame
     * rates and how many rates are in that sum.
     */
    private long oldTime = 0;
    private int fpsSum = 0;
    private int fpsCounter = 0;
    /**
     * URL of the last document processed; onDocumentLoadFinished skips further load events for the
     * same URL so that elements are not bound and listeners not added twice.
     */
    private String msURL = "";
    /**
     * Marks which toggle-style capture mode is active: "btnImgCaptureOnTrigger",
     * "btnImgCaptureOnDecode", "btnImgCaptureWithPreview", or "btnImgCaptureAuto". A second click
     * on trigger, decode or preview sees its own name here and stops instead of starting; an empty
     * string means none is active.
     */
    public String latestCaptureButton = "";
    /**
     * The last capture worker thread. A new auto, trigger or decode thread is started only when
     * this is null or no longer alive, so clicks made while one runs are dropped.
     */
    private Thread threadCaptureImageEvent = null;
    /**
     * Set to true by the slider and reset handlers for non-FRS devices; it is not reset anywhere
     * in this class.
     */
    public boolean changedImageCapturesParameters = false;

    /**
     * Callback handed to ReadImageTaskMuseo in initializeEngine; the task calls these methods to
     * deliver whole images, video frames and error messages.
     */
    private ImageReadyAction imageReadyAction = new ImageReadyAction() {

        //Save file in FS and update preview section
        public void imageReady() {
            // Pulls the image from the task with a modal monitor that shows the received count,
            // decodes it with ImageIO, writes it as JPG into customDir under an id "I" plus the
            // time string, and adds it as the selected tab. It then keeps the monitor open until
            // ReadImageTaskMuseo.IMG_RQ_TOUT milliseconds have passed since the read returned.
            try {

                monitor = ProgressUtil.createModalProgressMonitor(mWindowParent);
                monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));

                log.debug("start read image");
                // The inline monitor reports progress by appending the count to the label;
                // isStopped always returns false, so the read cannot be cancelled from here.
                byte[] rxByte = mReadImageTask.getImage(new ProgressMonitorInterface() {

                    public void setCurrent(String status, int current) {
                        monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL") + " (" + current + ")");
                    }

                    public void setCurrent(String status) {
                        //not used
                    }

                    public boolean isStopped() {
                        return false;
                    }

                    public boolean isConsole() {
                        return true;
                    }
                });
                long timeS = System.currentTimeMillis();

                monitor.setCurrent(LRes.getString("RENDERING_IMAGE_LABEL"));

                log.debug("rendering image of " + rxByte.length);
                System.out.println("Rendering image of " + rxByte.length);
                java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(rxByte);
                // ImageIO.read returns null when no installed reader recognises the bytes; the
                // write below then throws, and the catch block abandons this image.
                java.awt.image.BufferedImage bufferedImage = ImageIO.read(bais);

                // The prefix "I" keeps these ids apart from the prefixes that addImage uses ("A_",
                // "T_", "D_", "V_", "S").
                String sImgId = "I" + getTimeString();

                // mkdirs also creates missing parent folders. A failure is only printed, and the
                // JPG write below then fails and ends in the catch block.
                if (customDir.exists()) {
                    System.out.println(customDir + " already exists");
                } else if (customDir.mkdirs()) {
                    System.out.println(customDir + " was created");
                } else {
                    System.out.println(customDir + " was not created");
                }
                String imgFilePath = customDir + File.separator + sImgId + ".jpg";
                System.out.println(sImgId + ": " + imgFilePath);
                ImageIO.write(bufferedImage, "JPG", new File(imgFilePath));

                // Add captured image to tab list
                addNewCapturedImage(sImgId, imgFilePath, imgFilePath, ".jpg", "");

                // Remove "Empty" tab
                removeCapturedImage("Empty");

                monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
                // Sleeps in 50 ms steps while the time since timeS is still below the limit; time
                // already spent on rendering and writing counts towards it, so a slow write
                // shortens the wait.
                while (ReadImageTaskMuseo.IMG_RQ_TOUT > System.currentTimeMillis() - timeS) {
                    Thread.sleep(50);
                }

            } catch (Exception e) {
                // Any failure while reading, decoding or writing abandons this image, and is
                // printed. The finally block still closes the monitor.
                System.out.println(e.toString());
                return;
            } finally {
                ProgressUtil.stopMonitor(monitor);
            }
        }

        //Save file in FS and update preview section
        @Override
        public void addImage(byte[] rxByte, ReadImageTaskMuseo.ImageInfo imageInfo) {
            // Builds the file name from the image type, or from mCaptureMode for non-sequence
            // images, then writes the file or files and adds a tab. For example, a sequence image
            // with sequenceId 7 gets the id "S00007_" plus the time string, and a trigger image
            // gets "T_" plus the time string. If mCaptureMode matches no case, the id is just the
            // time string.
            try {
                System.out.println("Rendering image of " + rxByte.length
                        + " B (type: " + imageInfo.type.toString()
                        + ", format: " + imageInfo.format.toString()
                        + ", label: " + String.format("%s", imageInfo.decodedLabel) + ")");

                // A still image ends any live preview: the panel is hidden and the task stops
                // sending video frames.
                videoImage.setVisible(false);
                mReadImageTask.enableVideo(false);

                // When preview was the active toggle it is cleared and its label turned white
                // again, so the next click on the preview button starts a preview instead of
                // stopping one.
                if (latestCaptureButton.equals("btnImgCaptureWithPreview")) {
                    latestCaptureButton = "";
                    mJxDocElement.findElementById("captureVideoLabel").ifPresent((Element labelElement) -> {
                        labelElement.putAttribute("style", "color:white");
                    });
                }

                String fileExtension = "";
                String formatName = "";
                //Create image filepath and add it to image tab list
                switch (imageInfo.format) {
                    case jpg:
                        fileExtension = ".jpeg";
                        formatName = "JPG";
                        break;
                    case bmp:
                        fileExtension = ".bmp";
                        formatName = "BMP";
                        break;
                    case raw:
                        fileExtension = ".raw";
                        formatName = "RAW";
                        break;
                    case tiff:
                        fileExtension = ".tif";
                        formatName = "TIF";
                        break;
                }

                String sImgId = "";
                String sFilename = "";
                String sImgTime = getTimeString();
                // Sequence images are numbered by the device's sequence id, zero-padded to five
                // digits (for example 12 becomes "00012"); every other image is prefixed by the
                // current capture mode.
                switch (imageInfo.type) {
                    case Sequence:
                        sImgId = "S" + String.format("%05d", imageInfo.sequenceId) + "_";
                        sFilename = sImgId;
                        break;
                    default:
                        switch (mCaptureMode) {
                            case "00":
                                sImgId = "A_";
                                sFilename = sImgId;
                                break;
                            case "11":
                                sImgId = "T_";
                                sFilename = sImgId;
                                break;
                            case "21":
                                sImgId = "D_";
                                sFilename = sImgId;
                                break;
                            case "07":
                                sImgId = "V_";
                                sFilename = sImgId;
                                break;
                        }
                        break;
                }
                sImgId += sImgTime;
                sFilename += sImgTime;

                // The same folder as the customDir field, built again here in a local variable of
                // the same name.
                String path = AppDataProps.get().getAppDataPath() + File.separator + "temp" + File.separator + "images";
                File customDir = new File(path);
                if (customDir.exists()) {
                    System.out.println(customDir + " already exists");
                } else if (customDir.mkdirs()) {
                    System.out.println(customDir + " was created");
                } else {
                    System.out.println(customDir + " was not created");
                }

                // Both paths start without an extension: the save path is what the tab's Save
                // button copies from, and the show path is the file the page's img element
                // displays.
                String imgFilePathToSave = customDir + File.separator + sFilename;
                String imgFilePathToShow = imgFilePathToSave;
                switch (imageInfo.format) {
                    // Raw bytes are written unchanged to a .raw file, and a BMP is created from
                    // them for display, because the page shows the BMP path.
                    case raw:
                        java.io.FileOutputStream fo = new java.io.FileOutputStream(imgFilePathToSave + ".raw");
                        fo.write(rxByte);
                        fo.close();
                        imgFilePathToSave += fileExtension;
                        imgFilePathToShow += ".bmp";

                        BMPFile f = new BMPFile();
                        int width = 0;
                        int height = 0;
                        // The resolution is found from the byte count alone, which here always
                        // equals width times height: 640 × 480 = 307200 and 1920 × 1080 = 2073600.
                        // Any other length is printed as unrecognised and leaves width and height
                        // at 0.
                        switch (rxByte.length) {
                            case 307200:
                                width = 640;
                                height = 480;
                                break;
                            case 414720:
                                width = 720;
                                height = 576;
                                break;
                            case 786432:
                                width = 1024;
                                height = 768;
                                break;
                            case 921600:
                                width = 1280;
                                height = 720;
                                break;
                            case 1024000:
                                width = 1280;
                                height = 800;
                                break;
                            case 1228800:
                                width = 1280;
                                height = 960;
                                break;
                            case 1310720:
                                width = 1280;
                                height = 1024;
                                break;
                            case 2073600:
                                width = 1920;
                                height = 1080;
                                break;
                            default:
                                System.out.println("Image resolution not recognized.");
                                break;
                        }
                        if (width > 0 && height > 0) {
                            f.saveBitmap(imgFilePathToShow, rxByte, width, height);
                        } else {
                            //if the image format/resolution is not supported, we still present the default transfer page image
                            imgFilePathToShow = "images/default.png";
                        }
                        break;

                    // TIFF images are written as .tif for saving, plus a PNG copy that the page
                    // displays; the PNG name is the .tif path with ".tif" replaced, so "T_x.tif"
                    // becomes "T_x.png".
                    case tiff:
                        imgFilePathToSave += fileExtension;
                        java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(rxByte);
                        java.awt.image.BufferedImage bufferedImage = ImageIO.read(bais);
                        ImageIO.write(bufferedImage, formatName, new File(imgFilePathToSave));

                        imgFilePathToShow = imgFilePathToSave.replace(fileExtension, "");
                        imgFilePathToShow += ".png";
                        ImageIO.write(bufferedImage, "png", new File(imgFilePathToShow));
                        break;

                    // For jpg and bmp a single file serves for both saving and display.
                    default:
                        imgFilePathToSave += fileExtension;
                        java.io.ByteArrayInputStream bais2 = new java.io.ByteArrayInputStream(rxByte);
                        java.awt.image.BufferedImage bufferedImage2 = ImageIO.read(bais2);
                        ImageIO.write(bufferedImage2, formatName, new File(imgFilePathToSave));
                        imgFilePathToShow = imgFilePathToSave;
                        break;
                }

                // Only on-decode captures (mode "21") show the decoded label next to the image;
                // the empty string makes addNewCapturedImage skip the label box.
                String showDecodedLabel = "";
                if (mCaptureMode.contentEquals("21")) {
                    showDecodedLabel = String.format("%s", imageInfo.decodedLabel);
                }

                addNewCapturedImage(sImgId, imgFilePathToShow, imgFilePathToSave, fileExtension, showDecodedLabel);

                // Remove "Empty" tab
                removeCapturedImage("Empty");
            } catch (FileNotFoundException ex) {
                System.out.println(ex.toString());
            } catch (IOException ex) {
                System.out.println(ex.toString());
            } finally {
                if (monitor != null) {
                    ProgressUtil.stopMonitor(monitor);
                }
            }
        }

        // Returns year, month, day, hour, minute, second and milliseconds as one digit string;
        // with a four-digit year it is always 17 characters long, so ids sort in capture order.
        public String getTimeString() {
            LocalDateTime t = LocalDateTime.now();
            // Fields are zero-padded, so the string has a fixed width. The milliseconds keep two
            // captures in the same second apart.
            return String.format("%d%02d%02d%02d%02d%02d%03d", t.getYear(), t.getMonthValue(), t.getDayOfMonth(),
                    t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 1000000);
        }

        //Capture VIDEO image and show in Image Capture Page
        public void updateVideoImage(Image imageToShow) {
            // Shows one video frame at 1.5 times its size, so a 640 × 480 frame is drawn at 960 ×
            // 720. After each frame the current slider and select values are sent to the task
            // again, so changes made during the preview take effect on the next frames.
            try {
                ImageIcon startImage = new ImageIcon(imageToShow);
                ImageIcon scaledImage = new ImageIcon(startImage.getImage()
                        .getScaledInstance((int) (startImage.getIconWidth() * 1.5), (int) (startImage.getIconHeight() * 1.5), Image.SCALE_SMOOTH));

                long newTime = System.currentTimeMillis();
                // Every frame adds 1000 divided by the milliseconds since the previous frame. On
                // the sixth call the sum of the five previous rates is averaged and displayed, and
                // the counter restarts; frames 40 ms apart add 25 each, so the label shows 125 / 5
                // = 25.
                if (fpsCounter > 4) {
                    fpsSum = fpsSum / 5;
                    labelFPS.setText(LRes.getString("FPS_LABEL") + ": " + fpsSum);

                    fpsSum = 0;
                    fpsCounter = 0;
                }

                fpsSum += 1000 / (int) (newTime - oldTime);
                oldTime = newTime;
                ++fpsCounter;

                labelImageToShow.setIcon(scaledImage);

                System.out.println("New image set. " + LocalDateTime.now().toString());
                updateImageCapturesParameters();
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            } finally {
                if (monitor != null) {
                    ProgressUtil.stopMonitor(monitor);
                }
            }
        }

        @Override
        public void errorHandling(String errMsg) {
            // The error dialog has no owner window because null is passed; the preview panel is
            // hidden so that a stale frame does not stay on screen.
            if (monitor != null) {
                ProgressUtil.stopMonitor(monitor);
            }
            videoImage.setVisible(false);
            JException.showException(null, new Exception(errMsg));
        }

    };

    /**
     * Creates the image capture page.
     */
    public ImageCapturePage(java.awt.Frame parent, boolean modal, DeviceManager _deviceManager,
            boolean disableondecodelabel, boolean disableimagecapturewithpreview, boolean disableimagecapturesequence, boolean disableSensorOptions) {
        // The engine is set up before the components because the page's load handlers use
        // mReadImageTask or mReadImageTaskOEM, which must already exist when the document finishes
        // loading.
        mWindowParent = parent;
        this.disableondecodelabel = disableondecodelabel;
        this.disableimagecapturewithpreview = disableimagecapturewithpreview;
        this.disableimagecapturesequence = disableimagecapturesequence;
        this.disableSensorOptions = disableSensorOptions;
        initializeEngine(_deviceManager);
        initializeComponents(parent, modal);
    }

    /**
     * The dialog is created asynchronously on the event thread and made visible there, so this
     * only shows a dialog that has already been built; before that, or after closePage, it does
     * nothing.
     */
    public void openPage() {
        System.out.println(">>> ImageCapturePage::openPage <<<");
        if (mJDialogMain != null) {
            mJDialogMain.setVisible(true);
        }
    }

    public void closePage() {

        System.out.println(">>> Image Capture Page::closePage <<< customDir = " + customDir);
        // Errors from stopEngine are printed and ignored so that the folder, the browser and the
        // dialog are still cleaned up.
        try {
            //reset camera settings to defaults and stop reading
            stopEngine();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }

        //Remove custom dir
        if (customDir.exists()) {
            // Only direct entries are deleted. File.delete reports failure by returning false
            // instead of throwing, so an entry that cannot be deleted keeps the folder, whose own
            // delete then fails too.
            String[] entries = customDir.list();
            for (String s : entries) {
                File currentFile = new File(customDir.getPath(), s);
                currentFile.delete();
            }
            customDir.delete();
            System.out.println(">>> customDir deleated = <<<" + customDir);
        }

        //Close jxBrowser
        mJxBrowser.close();
        mJxBrowser = null;

        if (mJDialogMain != null) {
            mJDialogMain.dispose();
            mJDialogMain.setVisible(false);
            mJDialogMain = null;
        }

        // Only a request to the JVM; nothing below depends on it running.
        System.gc();

        // Fired last, so listeners run after the device, the folder, the browser and the dialog
        // have been released.
        firePropertyChange(IMAGE_CAPTURE_PAGE_CLOSED, null, null);
    }

    private void initializeEngine(DeviceManager _deviceManager) {

        // The connection and the device both come from the manager's device; for FRS devices the
        // same device object is cast to DeviceFRS further down.
        mDeviceManager = _deviceManager;
        mConnection = mDeviceManager.getDevice().getConnection();
        mDeviceMuseo = mDeviceManager.getDevice();

        //initialize engine
        if (mDeviceManager.getDeviceId().isOemScanEngine()) {
            // Both sleeps run on the constructor's thread, so building the page takes at least 1.2
            // seconds for OEM engines. Any failure only prints, leaving mReadImageTaskOEM null,
            // which the capture handlers and stopEngine check.
            try {
                // The OEM engine is given time before and after the task is created. The task's
                // current contrast and brightness are copied into the sliders once the page has
                // loaded (startEngine).
                Thread.sleep(1000);

                mReadImageTaskOEM = new ReadImageTaskOEM(this, mConnection);
                Thread.sleep(200);

            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
        } else {
            // connection to video socket
            if (mConnection.isEthernet()) {
                // The third colon-separated field of the connection line is replaced with the
                // value ARes returns for "socketImageCaptureData" (called with "53000" as its
                // second argument), and the line is joined again; a line with fields x:y:z becomes
                // x:y and that value. A line with fewer than three fields throws, and the message
                // box below opens with no owner, because mJDialogMain is still null at this point.
                try {
                    String connectionLineImage = mConnection.getConnectionLine();
                    String[] paramconnectionLineImage = SmartUtil.splitAndTrim(connectionLineImage, ":");
                    paramconnectionLineImage[2] = ARes.getString("socketImageCaptureData", "53000");
                    connectionLineImage = String.join(":", paramconnectionLineImage);
                    ((HHRSocket) mConnection).openImageSocket(connectionLineImage);
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                    JOptionPane.showMessageDialog(mJDialogMain, LRes.getString("IMAGE_CAPTURE_CANNOT_OPEN_SOCKET"),
                            LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }

            // Initialize museo task object
            mReadImageTask = new ReadImageTaskMuseo(this, mConnection, imageReadyAction);
        }

        // FRS devices also get the device itself on the Museo task, cast to DeviceFRS.
        if (mDeviceManager.isFRS()) {
            mReadImageTask.setDeviceFRS((DeviceFRS) mDeviceManager.getDevice());
        }
    }

    private void initializeComponents(java.awt.Frame parent, boolean modal) {

        // Engine in given parent process should be initialized and set by main page before starting initialization of secondary browser
        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(ImageCapturePage.class.getName());
        if (mJxBrowser == null) {
            throw new NullPointerException("Secondary browser is null.");
        }
        // ImageCapturePage browser events callback
        mJxBrowser.navigation().on(LoadFinished.class, event -> onFrameLoadFinished(event));
        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> onDocumentLoadFinished(event));

        // Sets a callback that handles when a key is pressed.
        mJxBrowser.set(PressKeyCallback.class, (PressKeyCallback.Params params) -> {
            KeyPressed event = params.event();
            if (event.keyCode() == KeyCode.KEY_CODE_RETURN) {
                return PressKeyCallback.Response.suppress();
            }
            return PressKeyCallback.Response.proceed();
        });

        // Custom dir for the temporary captured images
        String path = AppDataProps.get().getAppDataPath() + File.separator + "temp" + File.separator + "images";
        customDir = new File(path);

        // JDialog must be created in Event Dispatch Thread 
        SwingUtilities.invokeLater(() -> {

            BrowserView view = BrowserView.newInstance(mJxBrowser);
            // Disables drag-n-drop into the BrowserView
            view.dragAndDrop().disable();

            // Java JDialog footer panel
            javax.swing.JPanel jPanelFooter = new javax.swing.JPanel();
            // Close button
            mJButtonClose = new javax.swing.JButton();
            mJButtonClose.setText(LRes.getString("HOME_PAGE_CLOSE"));
            mJButtonClose.addActionListener((java.awt.event.ActionEvent evt) -> {
                jButtonCloseActionPerformed(evt);
            });

            // The 697-pixel leading gap pushes the Close button to the right edge of the footer.
            javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanelFooter);
            jPanelFooter.setLayout(jPanel1Layout);
            jPanel1Layout.setHorizontalGroup(
                    jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                            .addContainerGap(697, Short.MAX_VALUE)
                            .addComponent(mJButtonClose)
                            .addContainerGap())
            );
            jPanel1Layout.setVerticalGroup(
                    jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(mJButtonClose)
                            .addContainerGap())
            );

            labelFPS = new javax.swing.JLabel();
            labelFPS.setVerticalAlignment(SwingConstants.CENTER);
            labelFPS.setHorizontalAlignment(SwingConstants.CENTER);
            try {
                // The font file is loaded from the application data path at 17 points; if loading
                // fails, a font is requested by the family name "Barlow", which Java maps to a
                // default family when none by that name is installed.
                String fontPath = AppDataProps.get().getAppDataPath() + "\\datalogic-aladdin\\barlow-v4-vietnamese_latin-regular.ttf";
                Font fontObject = Font.createFont(Font.TRUETYPE_FONT, new File(fontPath));
                fontObject = fontObject.deriveFont(17f);
                labelFPS.setFont(fontObject);
            } catch (Exception ex) {
                System.out.println(ex.toString());
                labelFPS.setFont(new Font("Barlow", Font.PLAIN, 17));
            }
            labelFPS.setForeground(new Color(90, 91, 94));
            // The label's existing border is kept on the outside with a 10-pixel top and bottom
            // margin inside it.
            Border border = labelFPS.getBorder();
            Border margin = new EmptyBorder(10, 0, 10, 0);
            labelFPS.setBorder(new CompoundBorder(border, margin));

            labelImageToShow = new javax.swing.JLabel();
            labelImageToShow.setHorizontalAlignment(SwingConstants.CENTER);
            labelImageToShow.setVerticalAlignment(SwingConstants.CENTER);

            videoImage = new javax.swing.JPanel();
            videoImage.setLayout(new BorderLayout());
            videoImage.add(labelFPS, BorderLayout.PAGE_START);
            videoImage.add(labelImageToShow, BorderLayout.CENTER);
            videoImage.setBackground(Color.WHITE);

            Border borderVideo = videoImage.getBorder();
            Border marginVideo = new EmptyBorder(0, 0, 10, 0);
            videoImage.setBorder(new CompoundBorder(borderVideo, marginVideo));

            // Starts hidden; onImageCaptureWithPreviewClicked shows it and the still-image and
            // error paths hide it again.
            videoImage.setVisible(false);

            javax.swing.JPanel panelBody = new javax.swing.JPanel(new BorderLayout());
            // The video panel sits above the footer in the area under the browser view, so showing
            // it makes the view shorter.
            panelBody.add(videoImage, BorderLayout.NORTH);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);

            // Create Java JDialog
            mJDialogMain = new javax.swing.JDialog(parent, modal);
            mJDialogMain.setTitle(parent.getTitle());
            // Closing the window runs the full closePage cleanup; DISPOSE_ON_CLOSE then disposes a
            // dialog that closePage has already disposed.
            mJDialogMain.addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent e) {
                    System.out.println(">>> mJDialogMain::windowClosing <<<");
                    closePage();
                }

            });
            mJDialogMain.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
            mJDialogMain.add(view, BorderLayout.CENTER);
            mJDialogMain.add(panelBody, BorderLayout.SOUTH);
            // Fixed size of 700 by 950 pixels, centred over the parent frame.
            mJDialogMain.setSize(700, 950);
            mJDialogMain.setLocationRelativeTo(parent);
            mJDialogMain.setVisible(true);
        });

        // Built with backslash separators and passed to loadUrl as a file path; the page's
        // relative image sources such as "images/default.png" resolve against this file's folder.
        String htmlFilePath = AppDataProps.get().getAppDataPath() + "\\datalogic-aladdin\\imagecapture\\index.html";
        mJxBrowser.navigation().loadUrl(htmlFilePath);
    }

    private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {
        closePage();
    }

    /**
     * The disabled state is the presence of the "disabled" attribute, whatever its value; a null
     * element is ignored.
     */
    private void enableElement(Element element) {
        if (element == null) {
            return;
        }
        element.removeAttribute("disabled");
    }

    private void disableElement(Element element) {
        if (element == null) {
            return;
        }
        element.putAttribute("disabled", "");
    }

    /**
     * A null element counts as not enabled.
     */
    private boolean isElementEnable(Element element) {
        if (element == null) {
            return false;
        }
        return !element.hasAttribute("disabled");
    }

    /**
     * The element kind is taken from its XPath: a path containing "input" with type "text" gets
     * its value set, otherwise a path containing "label" gets its text content set, and any other
     * element is left unchanged.
     */
    private void setElementText(Element element, String text) {
        if (element == null) {
            return;
        }
        String xPath = element.xPath();
        if (xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("text")) {
            ((InputElement) element).value(text);
        } else if (xPath.contains("label")) {
            element.textContent(text);
        }
    }

    /**
     * Mirrors setElementText and returns an empty string for null elements and for elements that
     * are neither text inputs nor labels.
     */
    private String getElementText(Element element) {
        if (element == null) {
            return "";
        }
        String text = "";
        String xPath = element.xPath();
        if (xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("text")) {
            text = ((InputElement) element).value();
        } else if (xPath.contains("label")) {
            text = element.textContent();
        }
        return text;
    }

    /**
     * Only inputs of type "checkbox" are changed; any other element is left as it is.
     */
    private void setElementCheck(Element element, boolean isCheck) {
        if (element == null) {
            return;
        }
        String xPath = element.xPath();
        if (xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("checkbox")) {
            if (isCheck) {
                ((InputElement) element).check();
            } else {
                ((InputElement) element).uncheck();
            }
        }
    }

    /**
     * Returns false for null elements, non-input elements and inputs that are not checkboxes.
     */
    private boolean getElementCheck(Element element) {
        if (element == null) {
            return false;
        }
        String xPath = element.xPath();
        if (xPath.contains("input")) {
            InputElement inputElm = (InputElement) element;
            if (inputElm.isCheckbox()) {
                return inputElm.isChecked();
            }
        }
        return false;
    }

    /**
     * Needs mJxDocument to be set, because the option is created through the document; the element
     * has to be a select, or the cast fails.
     */
    private void addSelectOption(Element element, String val, String text) {
        if (element == null) {
            return;
        }
        SelectElement selectElement = (SelectElement) element;
        OptionElement opt = (OptionElement) mJxDocument.createElement("option");
        opt.putAttribute("value", val);
        opt.textContent(text);
        selectElement.appendChild(opt);
    }

    /**
     * Turns off the currently active tab header and pane unless they already belong to imgId, then
     * turns on the header with id imgId + "-tab" and the pane with id imgId. Only the first
     * element with the active class set is handled.
     */
    private void selectCapturedImage(String imgId) {
        if (mJxElementImagesTabList == null || mJxElementImagesTabContent == null || mJxDocument == null) {
            return;
        }

        System.out.println("selectCapturedImage, imgId = " + imgId);
        // remove active list item tab
        mJxElementImagesTabList.findElementByClassName("nav-link active").ifPresent((Element foundElement) -> {
            if (!foundElement.attributeValue("id").equalsIgnoreCase(imgId + "-tab")) {
                foundElement.putAttribute("class", "nav-link");
                foundElement.putAttribute("aria-selected", "false");
            }
        });

        // remove active tab content
        mJxElementImagesTabContent.findElementByClassName("tab-pane fade show active").ifPresent((Element foundElement) -> {
            if (!foundElement.attributeValue("id").equalsIgnoreCase(imgId)) {
                foundElement.putAttribute("class", "tab-pane fade");
            }
        });

        //add active list item tab
        mJxElementImagesTabList.findElementById(imgId + "-tab").ifPresent((Element foundElement) -> {
            foundElement.putAttribute("class", "nav-link active");
            foundElement.putAttribute("aria-selected", "true");
        });

        //add active tab content
        mJxElementImagesTabContent.findElementById(imgId).ifPresent((Element foundElement) -> {
            foundElement.putAttribute("class", "tab-pane fade show active");
        });
    }

    /**
     * Removes each list item that contains a link with id imgId + "-tab", the pane with id imgId,
     * and the id from mImgIdsList. It returns true even when nothing matched; false means the page
     * is not bound yet.
     */
    private boolean removeCapturedImage(String imgId) {
        if (mJxElementImagesTabList == null || mJxElementImagesTabContent == null || mJxDocument == null) {
            return false;
        }

        //remove list item tab
        mJxElementImagesTabList.findElementsByTagName("li").forEach((Element parentElement) -> {
            parentElement.findElementById(imgId + "-tab").ifPresent((Element foundElement) -> {
                mJxElementImagesTabList.removeChild(parentElement);
            });
        });

        //remove tab pane
        mJxElementImagesTabContent.findElementById(imgId).ifPresent((Element foundElement) -> {
            mJxElementImagesTabContent.removeChild(foundElement);
        });

        //remove img id from imgIdsList
        mImgIdsList.remove(imgId);

        return true;
    }

    /**
     * Takes the text before the first dot of the file name as the id and the next part as the
     * extension, so "T_123.bmp" gives "T_123" and "bmp". The file is shown and saved from the same
     * path, and a name without a dot throws, which is caught and printed.
     */
    public void addImageOEM(String filePath, String showDecodedLabel) {
        try {
            File f = new File(filePath);
            String fileName = f.getName();

            String[] fileNameParts = fileName.split("\\.");
            String sImgId = fileNameParts[0];
            String extension = fileNameParts[1];

            String imgFilePathToShow = filePath;
            String imgFilePathToSave = filePath;

            addNewCapturedImage(sImgId, imgFilePathToShow, imgFilePathToSave, extension, showDecodedLabel);

            // Remove "Empty" tab
            removeCapturedImage("Empty");

        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * Builds a pane with an action bar and the image, plus a tab header with a close icon, appends
     * both, selects the new tab and puts its id first in mImgIdsList. The save button is wired to
     * saveButtonManagement; the print and zoom buttons are hidden with display:none and show an
     * information message when clicked.
     */
    private boolean addNewCapturedImage(String imgId, String imgFilePathToShow, String imgFilePathToSave, String fileExtension, String labelCode) {
        if (mJxElementImagesTabList == null || mJxElementImagesTabContent == null || mJxDocument == null) {
            return false;
        }

        // Add new tab pane: <div class="tab-pane fade" id="{imgId}" role="tabpanel" aria-labelledby="{imgId}-tab">
        Element divTabPane = mJxDocument.createElement("div");
        divTabPane.putAttribute("class", "tab-pane fade");
        divTabPane.putAttribute("id", imgId);
        divTabPane.putAttribute("role", "tabpanel");
        divTabPane.putAttribute("aria-labelledby", imgId + "-tab");

        Element divTabAction = mJxDocument.createElement("div");
        divTabAction.putAttribute("class", "actions");
        divTabPane.appendChild(divTabAction);

        Element btnSave = mJxDocument.createElement("button");
        btnSave.putAttribute("type", "button");
        btnSave.putAttribute("class", "btn btn-warning");
        // The listener captures imgId, imgFilePathToSave and fileExtension, so each tab's Save
        // button copies its own file.
        btnSave.addEventListener(EventType.CLICK, event -> {
            System.out.println(">>>>>>  btnSave is clicked <<<<<<<");
            saveButtonManagement(imgId, imgFilePathToSave, fileExtension);
        }, false);
        Element btnSaveA = mJxDocument.createElement("a");
        Element btnSaveImg = mJxDocument.createElement("img");
        btnSaveImg.putAttribute("src", "images/save.svg");
        btnSaveA.appendChild(btnSaveImg);
        btnSave.appendChild(btnSaveA);
        divTabAction.appendChild(btnSave);

        Element btnPrint = mJxDocument.createElement("button");
        btnPrint.putAttribute("type", "button");
        btnPrint.putAttribute("class", "btn btn-warning");
        btnPrint.putAttribute("style", "display:none");
        btnPrint.addEventListener(EventType.CLICK, event -> {
            System.out.println(">>>>>> " + btnPrint.parent() + " is clicked <<<<<<<");
            JOptionPane.showMessageDialog(mJDialogMain, LRes.getString("IMAGE_CAPTURE_FUNCTION_NOT_READY_MSG"),
                    LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
                    JOptionPane.INFORMATION_MESSAGE);
        }, false);
        Element btnPrintA = mJxDocument.createElement("a");
        Element btnPrintImg = mJxDocument.createElement("img");
        btnPrintImg.putAttribute("src", "images/print.svg");
        btnPrintA.appendChild(btnPrintImg);
        btnPrint.appendChild(btnPrintA);
        divTabAction.appendChild(btnPrint);

        Element btnZoomIn = mJxDocument.createElement("button");
        btnZoomIn.putAttribute("type", "button");
        btnZoomIn.putAttribute("class", "btn btn-warning");
        btnZoomIn.putAttribute("style", "display:none");
        btnZoomIn.addEventListener(EventType.CLICK, event -> {
            System.out.println(">>>>>> " + btnZoomIn.parent() + " is clicked <<<<<<<");
            JOptionPane.showMessageDialog(mJDialogMain, LRes.getString("IMAGE_CAPTURE_FUNCTION_NOT_READY_MSG"),
                    LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
                    JOptionPane.INFORMATION_MESSAGE);
        }, false);
        Element btnZoomInA = mJxDocument.createElement("a");
        Element btnZoomInImg = mJxDocument.createElement("img");
        btnZoomInImg.putAttribute("src", "images/zoom+.svg");
        btnZoomInA.appendChild(btnZoomInImg);
        btnZoomIn.appendChild(btnZoomInA);
        divTabAction.appendChild(btnZoomIn);

        Element btnZoomOut = mJxDocument.createElement("button");
        btnZoomOut.putAttribute("type", "button");
        btnZoomOut.putAttribute("class", "btn btn-warning");
        btnZoomOut.putAttribute("style", "display:none");
        btnZoomOut.addEventListener(EventType.CLICK, event -> {
            System.out.println(">>>>>> " + btnZoomOut.parent() + " is clicked <<<<<<<");
            JOptionPane.showMessageDialog(mJDialogMain, LRes.getString("IMAGE_CAPTURE_FUNCTION_NOT_READY_MSG"),
                    LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
                    JOptionPane.INFORMATION_MESSAGE);
        }, false);
        Element btnZoomOutA = mJxDocument.createElement("a");
        Element btnZoomOutImg = mJxDocument.createElement("img");
        btnZoomOutImg.putAttribute("src", "images/zoom-.svg");
        btnZoomOutA.appendChild(btnZoomOutImg);
        btnZoomOut.appendChild(btnZoomOutA);
        divTabAction.appendChild(btnZoomOut);

        // The decoded label box is added only for a non-empty labelCode; its paragraph is limited
        // to 38 pixels in height and 170 in width, with a vertical scroll bar and forced line
        // breaks for long labels.
        if (!labelCode.equals("")) {
            Element divTextArea = mJxDocument.createElement("div");
            divTextArea.putAttribute("style", "float:right");
            Element tableTextArea = mJxDocument.createElement("table");

            Element trTextArea = mJxDocument.createElement("tr");
            trTextArea.putAttribute("style", "max-height:42px");
            Element tdTextTitleArea = mJxDocument.createElement("td");
            tdTextTitleArea.putAttribute("style", "padding:2px; vertical-align:top");
            Element tdTextLabelArea = mJxDocument.createElement("td");
            tdTextLabelArea.putAttribute("style", "padding:2px; vertical-align:top");

            Element labelParagraph = mJxDocument.createElement("p");
            Node textTitle = mJxDocument.createTextNode(LRes.getString("IMAGE_CAPTURE_DECODED_LABEL_STRING") + ": ");
            labelParagraph.appendChild(textTitle);

            Element paragraph = mJxDocument.createElement("p");
            paragraph.putAttribute("style", "max-height:38px; word-break:break-all; max-width:170px; overflow-y:auto");
            Node textLabel = mJxDocument.createTextNode(labelCode);
            paragraph.appendChild(textLabel);

            tdTextTitleArea.appendChild(labelParagraph);
            tdTextLabelArea.appendChild(paragraph);
            trTextArea.appendChild(tdTextTitleArea);
            trTextArea.appendChild(tdTextLabelArea);
            tableTextArea.appendChild(trTextArea);

            divTextArea.appendChild(tableTextArea);
            divTabAction.appendChild(divTextArea);
        }

        Element divTabContent = mJxDocument.createElement("div");
        divTabContent.putAttribute("class", "img-content");
        Element divWrapper = mJxDocument.createElement("div");
        divWrapper.putAttribute("class", "img-wrapper");
        divWrapper.putAttribute("id", "tmpWrapperImage");
        // The image fills its wrapper at 100 percent width and height; every pane uses the same
        // ids "tmpWrapperImage" and "tmpImage".
        Element divWrapperImg = mJxDocument.createElement("img");
        divWrapperImg.putAttribute("src", imgFilePathToShow);
        divWrapperImg.putAttribute("width", "100%");
        divWrapperImg.putAttribute("height", "100%");
        divWrapperImg.putAttribute("id", "tmpImage");
        divWrapper.appendChild(divWrapperImg);
        divTabContent.appendChild(divWrapper);
        divTabPane.appendChild(divTabContent);

        // Add new tab item: <li class="nav-item"><a class="nav-link" id="{imgId}-tab" data-toggle="tab" href="#{imgId}" role="tab" aria-controls="{imgId}" aria-selected="false">{imgId}<i class="icon close"></i></a></li>
        Element li = mJxDocument.createElement("li");
        li.putAttribute("class", "nav-item");

        Element a = mJxDocument.createElement("a");
        a.putAttribute("class", "nav-link");
        a.putAttribute("id", imgId + "-tab");
        a.putAttribute("data-toggle", "tab");
        a.putAttribute("href", "#" + imgId);
        a.putAttribute("role", "tab");
        a.putAttribute("aria-controls", imgId);
        a.putAttribute("aria-selected", "false");
        a.textContent(imgId);

        Element i = mJxDocument.createElement("i");
        i.putAttribute("class", "icon close");
        // After the tab is removed, the most recently added remaining image is selected; if none
        // is left, the "Empty" placeholder tab is added back, which puts "Empty" into mImgIdsList.
        i.addEventListener(EventType.CLICK, event -> {
            System.out.println(">>>>>> " + imgId + "-tab is clicked <<<<<<<");
            // Remove id tabs
            removeCapturedImage(imgId);
            System.out.println(">>>>>> mJxElementImagesTabList Size: " + mJxElementImagesTabList.children().size());
            if (mImgIdsList.isEmpty()) {
                addNewCapturedImage("Empty", "images/default.png", "images/default.png", "", "");
            } else {
                selectCapturedImage(mImgIdsList.get(0).toString());
            }

        }, false);

        a.appendChild(i);
        li.appendChild(a);

        // Add new tabs to page
        mJxElementImagesTabContent.appendChild(divTabPane);
        // Pane and header are attached before selectCapturedImage runs, because selection finds
        // them by id.
        mJxElementImagesTabList.appendChild(li);

        //select new added tabs
        selectCapturedImage(imgId);

        //add img id to imgIdList
        mImgIdsList.add(0, imgId);

        return true;
    }

    private void saveButtonManagement(String imgId, String imgFilePath, String fileExtension) {
        try {
            // The chooser opens at the last save location kept in ConfigProps and proposes the
            // image id as the file name.
            String lastSavedImage = ConfigProps.get().getLastSavedImage();
            JFileChooser fileChooser = new JFileChooser(lastSavedImage);

            fileChooser.setDialogTitle("Save");

            // The filter shows only files with the extension without its dot, e.g. ".bmp" becomes
            // "bmp"; the description is the extension as passed in.
            fileChooser.setFileFilter(new FileNameExtensionFilter(fileExtension, fileExtension.replace(".", "")));
            fileChooser.setSelectedFile(new File(imgId));
            int userSelection = fileChooser.showSaveDialog(mJDialogMain);
            if (userSelection == JFileChooser.APPROVE_OPTION) {
                // Typing "pic" with extension ".bmp" saves as "pic.bmp", while "pic.bmp" is kept
                // as it is. With an empty extension, as for the "Empty" tab, every path ends with
                // it and the name is used unchanged.
                File fileToSave = fileChooser.getSelectedFile();
                // The extension test checks whether the chosen path ends with the extension.
                // Without a match, the extension without its dot is appended.
                if (fileToSave.getAbsolutePath().endsWith(fileExtension)) {
                    // Files.copy without options throws FileAlreadyExistsException when the target
                    // exists; that is an IOException, so it is caught and printed and no file is
                    // overwritten.
                    java.nio.file.Files.copy(new File(imgFilePath).toPath(), (new File(fileToSave.getAbsolutePath())).toPath());
                } else {
                    java.nio.file.Files.copy(new File(imgFilePath).toPath(), (new File(fileToSave.getAbsolutePath() + "." + fileExtension.replace(".", ""))).toPath());
                }
                // Stores the folder of the saved file followed by "/." as the next starting point
                // for the chooser.
                ConfigProps.get().setLastSavedImage(Paths.get(fileToSave.getAbsolutePath()).getParent().toAbsolutePath().toString() + "/.");
                System.out.println("Save as file: " + fileToSave.getAbsolutePath() + ", imgId = " + imgId + ", imgFilePath = " + imgFilePath + ", fileExtension = " + fileExtension);
            }

        } catch (RuntimeException | IOException ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * Binds every page element by id and attaches the Java listeners, once per URL. Each lookup
     * uses ifPresent, so an id missing from the page is skipped and the matching field stays null.
     * A modal monitor is shown while this runs and is stopped in the finally block.
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
        try {
            System.out.println(">>>>>> ImageCapturePage document is loaded <<<<<<<");
            String sURL = event.navigation().browser().url();
            System.out.println("URL: " + sURL);
            if (msURL.equalsIgnoreCase(sURL)) {
                System.out.println("ImageCapturePage document ALREADY LOADED");
                return;
            }
            msURL = sURL;

            monitor = ProgressUtil.createModalProgressMonitor(mWindowParent, true, false);
            monitor.setCurrent("Loading Page ... ");

            event.frame().document().ifPresent((Document document) -> {
                mJxDocument = document;
                document.documentElement().ifPresent((Element documentElement) -> {
                    mJxDocElement = documentElement;

                    // Button document management
                    mJxDocElement.findElementById("btnImgCapClose").ifPresent((Element btnElement) -> {
                        btnElement.addEventListener(EventType.CLICK, event1 -> {
                            System.out.println(">>>>>> btnImgCapClose is clicked <<<<<<<");
                            closePage();

                        }, false);
                    });

                    // Input brightness add EventType.MOUSE_UP listener
                    mJxDocElement.findElementById("inputImgBrightness").ifPresent((Element btnElement) -> {
                        mJxElementInputBrightness = btnElement;
                        btnElement.addEventListener(EventType.MOUSE_UP, eChange -> {
                            System.out.println(">>>>>> inputImgBrightness is changed <<<<<<<");
                            if (!mDeviceManager.getDeviceId().isOemScanEngine() && !mDeviceManager.getDeviceId().isFRS()) {
                                updateImageCapturesParameters();
                                changedImageCapturesParameters = true;
                            } else if (mDeviceManager.getDeviceId().isOemScanEngine()) {
                                changedImageCapturesParameters = true;
                            }
                        }, false);
                    });
                    // Set label brightness View 
                    mJxDocElement.findElementById("brightnessView").ifPresent((Element btnElement) -> {
                        mJxElementBrightnessView = btnElement;
                    });
                    // Input brightness reset button
                    mJxDocElement.findElementById("btnImgBrightnessReset").ifPresent((Element btnElement) -> {
                        btnElement.addEventListener(EventType.CLICK, eChange -> {
                            System.out.println(">>>>>> btnImgBrightnessReset is clicked <<<<<<<");
                            if (!mDeviceManager.getDeviceId().isOemScanEngine() && !mDeviceManager.getDeviceId().isFRS()) {
                                setJxElementBrightnessView(0);
                                updateImageCapturesParameters();
                                changedImageCapturesParameters = true;
                            } else if (mDeviceManager.getDeviceId().isOemScanEngine()) {
                                changedImageCapturesParameters = true;
                            }
                        }, false);
                    });

                    // Set brightness label
                    mJxDocElement.findElementById("brightnessLabel").ifPresent((Element btnElement) -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_BRIGHTNESS"));
                    });
                    mJxDocElement.findElementById("btnImgBrightnessResetLabel").ifPresent((Element btnElement) -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_BRIGHTNESS_RESET"));
                    });

                    // Input contrast add EventType.MOUSE_UP listener
                    mJxDocElement.findElementById("inputImgContrast").ifPresent((Element btnElement) -> {
                        mJxElementInputContrast = btnElement;
                        btnElement.addEventListener(EventType.MOUSE_UP, eChange -> {
                            System.out.println(">>>>>> inputImgContrast is changed <<<<<<<");
                            if (!mDeviceManager.getDeviceId().isOemScanEngine() && !mDeviceManager.getDeviceId().isFRS()) {
                                updateImageCapturesParameters();
                                changedImageCapturesParameters = true;
                            } else if (mDeviceManager.getDeviceId().isOemScanEngine()) {
                                changedImageCapturesParameters = true;
                            }
                        }, false);
                    });
                    // Set label contrast View 
                    mJxDocElement.findElementById("contrastView").ifPresent((Element btnElement) -> {
                        mJxElementContrastView = btnElement;
                    });
                    //Input contrast reset button
                    mJxDocElement.findElementById("btnImgContrastReset").ifPresent((Element btnElement) -> {
                        btnElement.addEventListener(EventType.CLICK, eChange -> {
                            System.out.println(">>>>>> btnImgContrastReset is clicked <<<<<<<");
                            if (!mDeviceManager.getDeviceId().isOemScanEngine() && !mDeviceManager.getDeviceId().isFRS()) {
                                setJxElementContrastView(0);
                                updateImageCapturesParameters();
                                changedImageCapturesParameters = true;
                            } else if (mDeviceManager.getDeviceId().isOemScanEngine()) {
                                changedImageCapturesParameters = true;
                            }
                        }, false);
                    });

                    // Set contrast label
                    mJxDocElement.findElementById("contrastLabel").ifPresent((Element btnElement) -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CONTRAST"));
                    });
                    mJxDocElement.findElementById("btnImgContrastResetLabel").ifPresent((Element btnElement) -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CONTRAST_RESET"));
                    });

                    // FRS devices lose the brightness and contrast rows; the slider fields keep
                    // pointing at the detached elements.
                    mJxDocElement.findElementById("brightnessRow").ifPresent((Element btnElement) -> {
                        if (mDeviceManager.isFRS()) {
                            Node parent = btnElement.parent().get();
                            parent.removeChild(btnElement);
                        }
                    });

                    mJxDocElement.findElementById("contrastRow").ifPresent((Element btnElement) -> {
                        if (mDeviceManager.isFRS()) {
                            Node parent = btnElement.parent().get();
                            parent.removeChild(btnElement);
                        }
                    });

                    // The same label reads "Imager" for FRS devices and "Sensor mode" otherwise,
                    // taking both texts from LRes.
                    mJxDocElement.findElementById("sensorModeLabel").ifPresent((Element btnElement) -> {
                        if (mDeviceManager.isFRS()) {
                            btnElement.textContent(LRes.getString("IMAGE_CAPTURE_IMAGER"));
                        } else {
                            btnElement.textContent(LRes.getString("IMAGE_CAPTURE_SENSOR_MODE"));
                        }
                    });
                    mJxDocElement.findElementById("sensorModeItem0").ifPresent((Element btnElement) -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_SENSOR_MODE_ITEM0"));
                    });
                    mJxDocElement.findElementById("sensorModeItem1").ifPresent((Element btnElement) -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_SENSOR_MODE_ITEM1"));
                    });
                    mJxDocElement.findElementById("sensorModeItem2").ifPresent((Element btnElement) -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_SENSOR_MODE_ITEM2"));
                    });
                    // && binds tighter than ||, so the block is hidden when the browser is not in
                    // developer mode and the device is not FRS, or whenever disableSensorOptions
                    // is true; an FRS device with the flag false always shows it.
                    mJxDocElement.findElementById("sensorModeDiv").ifPresent((Element btnElement) -> {
                        if (!ChromiumEngine.getInstance().IsDeveloperMode() && !mDeviceManager.isFRS()
                                || disableSensorOptions) {
                            btnElement.putAttribute("style", "display:none");
                        }
                    });

                    // The image format block and its select stay visible only for FRS devices.
                    mJxDocElement.findElementById("imageFormatDiv").ifPresent((Element btnElement) -> {
                        if (mDeviceManager.isFRS()) {
                            return;
                        }
                        btnElement.putAttribute("style", "display:none");
                    });

                    mJxDocElement.findElementById("imageFormat").ifPresent((Element btnElement) -> {
                        if (mDeviceManager.isFRS()) {
                            return;
                        }
                        btnElement.putAttribute("style", "display:none");
                    });

                    mJxDocElement.findElementById("imageFormatLabel").ifPresent((Element btnElement) -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_IMAGE_FORMAT"));
                    });

                    mJxDocElement.findElementById("sensorTypes").ifPresent((Element btnElement) -> {
                        if (!ChromiumEngine.getInstance().IsDeveloperMode() && !mDeviceManager.isFRS()
                                || disableSensorOptions) {
                            btnElement.putAttribute("style", "display:none");
                        }
                    });
                    mJxDocElement.findElementById("captureAutoLabel").ifPresent((Element btnElement) -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_AUTO"));
                    });
                    mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent((Element btnElement) -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_ON_TRIGGER"));
                    });
                    mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent((Element btnElement) -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_ON_DECODE"));
                    });
                    mJxDocElement.findElementById("captureSequence").ifPresent((Element btnElement) -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_SEQUENCE"));
                    });
                    mJxDocElement.findElementById("captureVideoLabel").ifPresent((Element btnElement) -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_VIDEO"));
                    });

                    // Sensor Type - options filled from the configured imager list
                    mJxDocElement.findElementById("sensorTypeSelection").ifPresent((Element btnElement) -> {
                        mJxElementSensorTypeSelection = btnElement;
                        // The HTML's own options are replaced only when the configured imager list
                        // has entries; otherwise the page's options stay. Each Imager gives the
                        // option text and its value.
                        if (!mDeviceManager.getConf().imagerList.isEmpty()) {
                            Element elem;
                            for (Node n : mJxElementSensorTypeSelection.children()) {
                                mJxElementSensorTypeSelection.removeChild(n);
                            }
                            for (Imager im : mDeviceManager.getConf().imagerList) {
                                elem = mJxDocument.createElement("option");
                                elem.innerText(im.name);
                                elem.putAttribute("value", im.value);
                                mJxElementSensorTypeSelection.appendChild(elem);
                            }
                        }
                        btnElement.addEventListener(EventType.CHANGE, eChange -> {
                            System.out.println(">>>>>> mJxElementSensorTypeSelection is changed <<<<<<<");
                            onSensorTypeSelectionChanged();
                        }, false);
                    });

                    // FRS Image Format
                    mJxDocElement.findElementById("imageFormatSelection").ifPresent((Element btnElement) -> {
                        mJxElementImageFormatSelection = btnElement;
                        btnElement.addEventListener(EventType.CHANGE, eChange -> {
                            System.out.println(">>>>>> mJxElementImageFormatSelection is changed <<<<<<<");
                            updateImageCapturesParameters();
                        }, false);
                    });

                    // Capture auto
                    mJxDocElement.findElementById("btnImgCaptureAuto").ifPresent((Element btnElement) -> {
                        mJxElementBtnImgCaptureAuto = btnElement;
                        btnElement.addEventListener(EventType.CLICK, eClick -> {
                            if (threadCaptureImageEvent == null || !threadCaptureImageEvent.isAlive()) {
                                threadCaptureImageEvent = new ThreadCaptureAuto();
                                threadCaptureImageEvent.start();
                            }
                        }, false);
                    });

                    // Capture on trigger
                    mJxDocElement.findElementById("btnImgCaptureOnTrigger").ifPresent((Element btnElement) -> {
                        mJxElementBtnImgCaptureOnTrigger = btnElement;
                        // FRS devices have no capture-on-trigger button.
                        if (mDeviceManager.isFRS()) {
                            btnElement.putAttribute("style", "display:none");
                        }
                        btnElement.addEventListener(EventType.CLICK, eClick -> {
                            if (threadCaptureImageEvent == null || !threadCaptureImageEvent.isAlive()) {
                                threadCaptureImageEvent = new ThreadCaptureOnTrigger();
                                threadCaptureImageEvent.start();
                            }
                        }, false);
                    });

                    // Capture on decode
                    mJxDocElement.findElementById("btnImgCaptureOnDecode").ifPresent((Element btnElement) -> {
                        mJxElementBtnImgCaptureOnDecode = btnElement;
                        if (disableondecodelabel) {
                            btnElement.putAttribute("style", "display:none");
                        }
                        btnElement.addEventListener(EventType.CLICK, eClick -> {
                            if (threadCaptureImageEvent == null || !threadCaptureImageEvent.isAlive()) {
                                threadCaptureImageEvent = new ThreadCaptureOnDecode();
                                threadCaptureImageEvent.start();
                            }
                        }, false);
                    });

                    // Capture sequence
                    mJxDocElement.findElementById("btnImgCaptureSequence").ifPresent((Element btnElement) -> {
                        mJxElementBtnImgCaptureSequence = btnElement;
                        if (disableimagecapturesequence) {
                            btnElement.putAttribute("style", "display:none");
                        }
                        // Unlike auto, trigger and decode, the sequence capture runs directly in
                        // this event handler, and latestCaptureButton is cleared so that no toggle
                        // stays active.
                        btnElement.addEventListener(EventType.CLICK, eClick -> {
                            System.out.println(">>>>>> mJxElementBtnImgCaptureSequence is clicked <<<<<<<");
                            mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent((Element labelElement) -> {
                                labelElement.putAttribute("style", "color:white");
                            });
                            mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent((Element labelElement) -> {
                                labelElement.putAttribute("style", "color:white");
                            });
                            mJxDocElement.findElementById("captureVideoLabel").ifPresent((Element labelElement) -> {
                                labelElement.putAttribute("style", "color:white");
                            });
                            latestCaptureButton = "";
                            onImageCaptureSequenceClicked();

                        }, false);
                    });

                    // Capture with preview
                    mJxDocElement.findElementById("btnImgCaptureWithPreview").ifPresent((Element btnElement) -> {
                        mJxElementBtnImgCaptureWithPreview = btnElement;
                        if (disableimagecapturewithpreview) {
                            btnElement.putAttribute("style", "display:none");
                        }
                        btnElement.addEventListener(EventType.CLICK, eClick -> {
                            System.out.println(">>>>>> mJxElementBtnImg Capture WITH PREVIEW is clicked <<<<<<<");
                            // A second click stops the preview: the task aborts and resets its
                            // video state for non-OEM devices, or capture is turned off for OEM
                            // engines. A first click starts it and marks its label black and the
                            // other mode labels white.
                            if (latestCaptureButton.equals("btnImgCaptureWithPreview")) {
                                latestCaptureButton = "";
                                try {
                                    if (!mDeviceManager.isOemScanEngine()) {
                                        mReadImageTask.abortCapture();
                                        resetImageVideoProperties();
                                        stopWaitingImageMonitor();
                                    } else {
                                        mReadImageTaskOEM.turnOffImageCaptureOnOemDevice();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace(System.out);
                                }
                                mJxDocElement.findElementById("captureVideoLabel").ifPresent((Element labelElement) -> {
                                    labelElement.putAttribute("style", "color:white");
                                });
                            } else {
                                latestCaptureButton = "btnImgCaptureWithPreview";
                                onImageCaptureWithPreviewClicked();
                                mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent((Element labelElement) -> {
                                    labelElement.putAttribute("style", "color:white");
                                });
                                mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent((Element labelElement) -> {
                                    labelElement.putAttribute("style", "color:white");
                                });
                                mJxDocElement.findElementById("captureVideoLabel").ifPresent((Element labelElement) -> {
                                    labelElement.putAttribute("style", "color:black");
                                });
                            }
                        }, false);
                    });

                    // Add Tabs data
                    mJxDocElement.findElementById("ImagesTab").ifPresent((Element btnElement) -> {
                        // Tab items and panes already in the HTML are removed so that the page
                        // shows only tabs created here.
                        mJxElementImagesTabList = btnElement;
                        //Delete eventually existing nav-item
                        mJxElementImagesTabList.findElementsByClassName("nav-item").forEach((Element item) -> {
                            mJxElementImagesTabList.removeChild(item);
                        });
                    });
                    mJxDocElement.findElementById("myTabContent").ifPresent((Element btnElement) -> {
                        mJxElementImagesTabContent = btnElement;
                        //Delete eventually existing tab-pane
                        mJxElementImagesTabContent.findElementsByClassName("tab-pane fade").forEach((Element item) -> {
                            mJxElementImagesTabContent.removeChild(item);
                        });
                    });
                    // The placeholder tab is added after both containers are bound; without them
                    // addNewCapturedImage would return without doing anything.
                    addNewCapturedImage("Empty", "images/default.png", "images/default.png", "", "");
                });

            });

        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        } finally {
            if (monitor != null) {
                monitor.stop();
            }
        }
    }

    /*
     * Called when the page has finished loading; starts the capture engine
     */
    private void onFrameLoadFinished(LoadFinished event) {
        // Runs on every finished load; an exception, for example from a slider element that was
        // not found, is only printed and the page stays open.
        try {
            startEngine();
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    private void resetImageVideoProperties() {
        // Clears the task state and turns video off before a still capture starts; OEM engines
        // have no Museo task, so nothing happens for them.
        if (!mDeviceManager.isOemScanEngine()) {
            videoImage.setVisible(false);
            mReadImageTask.resetState();
            mReadImageTask.enableVideo(false);
        }
    }

    //Show loading image monitor waiting for the image capture
    public void showWaitingImageMonitor() {
        // The monitor belongs to the dialog and replaces the one in the shared field, so
        // stopWaitingImageMonitor and the finally blocks stop this one.
        monitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
        monitor.setCurrent(LRes.getString("IMAGE_CAPTURE_WAIT_TO_CAPTURE_IMAGE"));
    }

    public void stopWaitingImageMonitor() {
        if (monitor != null) {
            ProgressUtil.stopMonitor(monitor);
        }
    }

    private void onSensorTypeSelectionChanged() {
        if (!mDeviceManager.isOemScanEngine()) {
            try {

                // The running capture is aborted before the new sensor is sent, and the task gets
                // 200 ms before the capture restarts.
                mReadImageTask.abortCapture();
                stopWaitingImageMonitor();

                updateImageCapturesParameters();
                Thread.sleep(200);
                stopWaitingImageMonitor();
                // The capture restarts only if one was running in on-decode ("21"), on-trigger
                // ("11") or preview ("07") mode; preview only resets the task state, so video
                // stays enabled. Auto and sequence captures are not restarted.
                if (captureStarted && (mCaptureMode.equals("21") || mCaptureMode.equals("11"))) {
                    resetImageVideoProperties();
                    captureStarted = mReadImageTask.startCapture();
                } else if (captureStarted && mCaptureMode.equals("07")) {
                    mReadImageTask.resetState();
                    captureStarted = mReadImageTask.startCapture();
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace(System.out);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
    }

    private void onImageCaptureAutoClicked() {
        try {
            if (mDeviceManager.isOemScanEngine()) {
                // The OEM task is created during construction, before the page loads. If its
                // creation failed there is no task, and capture does nothing.
                if (mReadImageTaskOEM == null) {
                    return;
                }
                mReadImageTaskOEM.captureAutoImage();
            } else {
                // The parameters are sent and the task gets 200 ms before the video state is reset
                // and the mode is set. FRS devices use startFRSCapture with the dialog, and
                // captureStarted is left unchanged on that path.
                updateImageCapturesParameters();
                Thread.sleep(200);
                resetImageVideoProperties();

                mCaptureMode = "00";
                if (mDeviceManager.isFRS()) {
                    mReadImageTask.startFRSCapture(mJDialogMain);
                } else {
                    // Any running capture is aborted so that the new start begins from a stopped
                    // task.
                    mReadImageTask.abortCapture();
                    captureStarted = mReadImageTask.startCapture(mCaptureMode);
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace(System.out);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    private void onImageCaptureOnTriggerClicked() {
        try {
            if (mDeviceManager.isOemScanEngine()) {
                if (mReadImageTaskOEM == null) {
                    return;
                }
                mReadImageTaskOEM.captureOnTriggerImage();
            } else {
                // Same order as the auto capture: send parameters, wait 200 ms, reset video,
                // abort, then start in mode "11".
                updateImageCapturesParameters();
                Thread.sleep(200);
                resetImageVideoProperties();
                mReadImageTask.abortCapture();

                mCaptureMode = "11";
                captureStarted = mReadImageTask.startCapture(mCaptureMode);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace(System.out);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    private void onImageCaptureOnDecodeClicked() {
        try {
            if (mDeviceManager.isOemScanEngine()) {
                if (mReadImageTaskOEM == null) {
                    return;
                }
                mReadImageTaskOEM.captureOnDecodeImage();
            } else {
                // Same order again, with mode "21"; images from this mode carry the decoded label
                // shown in the tab.
                updateImageCapturesParameters();
                Thread.sleep(200);
                resetImageVideoProperties();
                mReadImageTask.abortCapture();

                mCaptureMode = "21";
                captureStarted = mReadImageTask.startCapture(mCaptureMode);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace(System.out);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    private void onImageCaptureSequenceClicked() {

        // There is no OEM path for sequence capture; the click does nothing on OEM engines.
        if (!mDeviceManager.getDeviceId().isOemScanEngine()) {
            try {

                updateImageCapturesParameters();
                Thread.sleep(200);
                resetImageVideoProperties();
                mReadImageTask.abortCapture();

                mCaptureMode = "25";
                captureStarted = mReadImageTask.startCapture(mCaptureMode);
            } catch (InterruptedException ex) {
                ex.printStackTrace(System.out);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
    }

    private void onImageCaptureWithPreviewClicked() {

        if (!mDeviceManager.getDeviceId().isOemScanEngine()) {
            try {

                // Video is enabled before the capture starts in mode "07", so frames reach
                // updateVideoImage; the panel is made visible only after startCapture returns.
                updateImageCapturesParameters();
                Thread.sleep(200);
                mReadImageTask.resetState();
                mReadImageTask.enableVideo(true);
                mReadImageTask.abortCapture();

                mCaptureMode = "07";
                captureStarted = mReadImageTask.startCapture(mCaptureMode);

                videoImage.setVisible(true);
            } catch (InterruptedException ex) {
                ex.printStackTrace(System.out);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
    }

    /**
     * Only non-OEM devices are read continuously. The zeroed parameters are sent to the device
     * when reading starts; an OEM engine's own contrast and brightness go into the sliders.
     */
    public void startEngine() throws Exception {
        // Non-OEM devices start reading and then get zeroed parameters. For OEM engines the
        // engine's current values are written into both sliders and labels, which needs the slider
        // elements to be bound already.
        if (!mDeviceManager.getDeviceId().isOemScanEngine()) {
            mReadImageTask.startRead();
            resetImageCapturesParameters();
        } else if (mReadImageTaskOEM != null) {
            //get contrast and brightness default values
            int oemContrastValue = mReadImageTaskOEM.getContrast();
            setJxElementContrastView(oemContrastValue);
            int oemBrightnessValue = mReadImageTaskOEM.getBrightness();
            setJxElementBrightnessView(oemBrightnessValue);
        }
    }

    public void stopEngine() throws Exception {

        // Clears any active toggle so that the capture buttons start fresh the next time.
        latestCaptureButton = "";

        if (mDeviceManager.getDeviceId().isOemScanEngine()) {

            // On a serial line the port name is the second colon-separated field, so a line
            // "x:COM3" checks for "COM3". If that port is no longer listed, the method returns
            // without touching the device.
            if (mDeviceManager.getConnection().getConnectionLine().contains("COM")) {
                String[] portNames = SerialPortList.getPortNames();
                String currentPortName = mDeviceManager.getConnection().getConnectionLine().split(":")[1];
                if (!ArrayUtils.contains(portNames, currentPortName)) {
                    return;
                }
            }
            if (mReadImageTaskOEM == null) {
                return;
            }
            // Polls once a second until the OEM task reports completion; there is no timeout, so
            // closePage waits here for as long as the flag stays false.
            while (!mReadImageTaskOEM.oemImageTaskComplete) {
                Thread.sleep(1000);
            }
            mReadImageTaskOEM.turnOffImageCaptureOnOemDevice();
            mReadImageTaskOEM.resetOriginalOperativeMode();
        } else {
            // Reading is stopped first, then parameters are zeroed and the capture aborted, and
            // the image socket is closed last, for Ethernet connections only.
            mReadImageTask.stopRead();
            resetImageCapturesParameters();
            mReadImageTask.abortCapture();
            captureStarted = false;

            // close video socket
            if (mConnection.isEthernet()) {
                try {
                    ((HHRSocket) mConnection).closeImageSocket();
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                    JOptionPane.showMessageDialog(mJDialogMain, LRes.getString("IMAGE_CAPTURE_CANNOT_CLOSE_SOCKET"),
                            LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }

            stopWaitingImageMonitor();
        }
    }

    /**
     * Zeroes both fields and sends them to the Museo task; OEM engines keep their values.
     */
    public void resetImageCapturesParameters() {
        if (!mDeviceManager.getDeviceId().isOemScanEngine()) {
            mContrastValue = 0;
            mBrightnessValue = 0;
            System.out.println("resetExposureValue: " + mBrightnessValue + ", " + mContrastValue);
            mReadImageTask.setContrastAndBrightness(mContrastValue, mBrightnessValue);
        }
    }

    /**
     * Reads contrast and brightness from the view labels' text with Integer.parseInt, so text that
     * is not an integer throws NumberFormatException. All four slider elements must be bound,
     * because they are used without a null check.
     */
    public void updateImageCapturesParameters() {
        System.out.println("mJxElementInputContrast: " + mJxElementInputContrast.attributeValue("value"));
        System.out.println("mJxElementContrastView: " + mJxElementContrastView.textContent());
        mContrastValue = Integer.parseInt(mJxElementContrastView.textContent());
        System.out.println("mJxElementInputBrightness: " + mJxElementInputBrightness.attributeValue("value"));
        System.out.println("mJxElementBrightnessView: " + mJxElementBrightnessView.textContent());
        mBrightnessValue = Integer.parseInt(mJxElementBrightnessView.textContent());

        // OEM engines receive only contrast and brightness; sensor and format selection apply to
        // the Museo task.
        if (mDeviceManager.getDeviceId().isOemScanEngine()) {
            mReadImageTaskOEM.setContrastAndBrightness(mContrastValue, mBrightnessValue);
        } else {
            // set Sensor ID
            try {
                // Every selected option is sent as the sensor ID; a failed cast or lookup is
                // printed, and contrast and brightness are still sent afterwards.
                SelectElement selectElement = (SelectElement) mJxElementSensorTypeSelection;
                selectElement.options().forEach((OptionElement optionElement) -> {
                    if (optionElement.isSelected()) {
                        sensorType = optionElement.attributeValue("value");
                        mReadImageTask.setSensorID(sensorType);
                    }
                });
            } catch (Exception ex) {
                System.out.println("Image capture issue = " + ex.toString());
            }

            // set FRS Image Format
            if (mDeviceManager.getDeviceId().isFRS()) {
                // FRS devices also send the selected image format before contrast and brightness.
                try {
                    SelectElement selectElement = (SelectElement) mJxElementImageFormatSelection;
                    selectElement.options().forEach((OptionElement optionElement) -> {
                        if (optionElement.isSelected()) {
                            imageFormat = optionElement.attributeValue("value");
                            mReadImageTask.setImageFormat(imageFormat);
                        }
                    });
                } catch (Exception ex) {
                    System.out.println("Image capture issue = " + ex.toString());
                }
            }

            // set CONTRAST & BRIGHTNESS
            System.out.println("changeExposureValue: " + mBrightnessValue + ", " + mContrastValue);
            mReadImageTask.setContrastAndBrightness(mContrastValue, mBrightnessValue);
        }
    }

    public void setJxElementContrastView(int contrastValue) {
        // Both the slider's value attribute and its view label are written, because
        // updateImageCapturesParameters reads the label and not the slider.
        mJxElementInputContrast.putAttribute("value", String.valueOf(contrastValue));
        mJxElementContrastView.innerText(String.valueOf(contrastValue));
    }

    public void setJxElementBrightnessView(int brightnessValue) {
        mJxElementInputBrightness.putAttribute("value", String.valueOf(brightnessValue));
        mJxElementBrightnessView.innerText(String.valueOf(brightnessValue));
    }

    public DeviceManager getDeviceManager() {
        return mDeviceManager;
    }


    /**
     * Sets the Nimbus look and feel if one is installed and prints a line on the event thread; no
     * page is opened.
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(ImageCapturePage.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(ImageCapturePage.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(ImageCapturePage.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(ImageCapturePage.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                System.out.print("END TEST");
            }
        });
    }

    /**
     * Unlike trigger and decode, auto is not a toggle: every run starts a new auto capture and
     * turns all three mode labels white. OEM engines get a one-second delay first, and the final
     * 800 ms sleep keeps the thread alive so that clicks in that time are dropped.
     */
    public class ThreadCaptureAuto extends Thread {

        @Override
        public void run() {
            System.out.println(">>>>>> mJxElementBtnImgCaptureAuto is clicked <<<<<<<");
            latestCaptureButton = "btnImgCaptureAuto";
            if (mDeviceManager.isOemScanEngine()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace(System.out);
                }
            }
            mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent((Element labelElement) -> {
                labelElement.putAttribute("style", "color:white");
            });
            mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent((Element labelElement) -> {
                labelElement.putAttribute("style", "color:white");
            });
            mJxDocElement.findElementById("captureVideoLabel").ifPresent((Element labelElement) -> {
                labelElement.putAttribute("style", "color:white");
            });
            onImageCaptureAutoClicked();
            try {
                Thread.sleep(800);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }

    }

    public class ThreadCaptureOnTrigger extends Thread {

        @Override
        public void run() {
            System.out.println(">>>>>> mJxElementBtnImgCaptureOnTrigger is clicked <<<<<<<");
            // A second click while on-trigger is active stops it, either by aborting the Museo
            // task and its waiting monitor or by turning off OEM capture, and turns the label
            // white again.
            if (latestCaptureButton.equals("btnImgCaptureOnTrigger")) {
                latestCaptureButton = "";
                try {
                    if (!mDeviceManager.isOemScanEngine()) {
                        mReadImageTask.abortCapture();
                        stopWaitingImageMonitor();
                    } else {
                        mReadImageTaskOEM.turnOffImageCaptureOnOemDevice();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
                mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent((Element labelElement) -> {
                    labelElement.putAttribute("style", "color:white");
                });
            } else {
                // A first click starts on-trigger capture and marks its label black and the other
                // mode labels white.
                latestCaptureButton = "btnImgCaptureOnTrigger";
                onImageCaptureOnTriggerClicked();
                mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent((Element labelElement) -> {
                    labelElement.putAttribute("style", "color:black");
                });
                mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent((Element labelElement) -> {
                    labelElement.putAttribute("style", "color:white");
                });
                mJxDocElement.findElementById("captureVideoLabel").ifPresent((Element labelElement) -> {
                    labelElement.putAttribute("style", "color:white");
                });
            }
            // The thread stays alive for another 800 ms, which blocks new capture clicks for that
            // time.
            try {
                Thread.sleep(800);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
    }

    public class ThreadCaptureOnDecode extends Thread {

        @Override
        public void run() {
            System.out.println(">>>>>> mJxElementBtnImgCaptureOnDecode is clicked <<<<<<<");
            // Same toggle as on-trigger: a second click stops on-decode capture and turns its
            // label white.
            if (latestCaptureButton.equals("btnImgCaptureOnDecode")) {
                latestCaptureButton = "";
                try {
                    if (!mDeviceManager.isOemScanEngine()) {
                        mReadImageTask.abortCapture();
                        stopWaitingImageMonitor();
                    } else {
                        mReadImageTaskOEM.turnOffImageCaptureOnOemDevice();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
                mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent((Element labelElement) -> {
                    labelElement.putAttribute("style", "color:white");
                });
            } else {
                // A first click starts on-decode capture, marks its label black and turns the
                // trigger and preview labels white.
                latestCaptureButton = "btnImgCaptureOnDecode";
                onImageCaptureOnDecodeClicked();
                mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent((Element labelElement) -> {
                    labelElement.putAttribute("style", "color:black");
                });
                mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent((Element labelElement) -> {
                    labelElement.putAttribute("style", "color:white");
                });
                mJxDocElement.findElementById("captureVideoLabel").ifPresent((Element labelElement) -> {
                    labelElement.putAttribute("style", "color:white");
                });
            }
            // The 800 ms sleep keeps this thread alive, so capture clicks in that window are
            // dropped.
            try {
                Thread.sleep(800);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
    }

}
