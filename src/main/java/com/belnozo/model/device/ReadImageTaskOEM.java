/*
 * Runs image capture on an OEM engine through a ReadImageTaskMuseo. The constructor reads the
 * engine's sensor, contrast and brightness with IMGGET, configures the task with that sensor and
 * starts reading. Each capture call stores a file-name prefix and starts a capture mode. The
 * task's callback writes the returned bytes under temp/images and passes the path and any decoded
 * label to the page. The callback and abort paths stop the page's waiting monitor and set
 * oemImageTaskComplete back to true.
 */
package com.belnozo.model.device;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.view.jxbrowser.swing.ImageCapturePage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.readimage2D.ImageReadyAction;
import legacy.smart.hhr.readimage2D.ReadImageTaskMuseo;
import legacy.smart.swing.util.JException;

import org.apache.log4j.Category;

/**
 * Image capture on an OEM scan engine. The engine speaks the same image commands as other devices;
 * this task writes each image to the app-data temp/images folder and hands the file to the page.
 * The engine's settings read at the start are put back by resetOriginalOperativeMode.
 */
public class ReadImageTaskOEM {

    static Category log = Category.getInstance(ReadImageTaskOEM.class.getName());

    /** False only while a single (auto) capture is waited for. */
    public volatile boolean oemImageTaskComplete = true;

    private final ImageCapturePage page;
    private final ReadImageTaskMuseo task;
    private final int originalContrast;
    private final int originalBrightness;
    /**
     * Prefix of the next saved file name. capture writes it before the capture starts and the
     * image callback reads it, so each file is named after the mode that produced it.
     */
    private String prefix = "A_";

    public ReadImageTaskOEM(ImageCapturePage page, Connection conn) throws Exception {
        this.page = page;
        // the engine answers IMGGET with "IMGSET <sensor> <contrast> <brightness>" CR
        conn.sendBytes("IMGGET\r".getBytes(StandardCharsets.ISO_8859_1));
        String reply = "";
        // Reads chunks until a CR arrives or 3000 ms pass, backing off 10 ms on empty reads. On
        // timeout the loop just ends with whatever text arrived.
        long end = System.currentTimeMillis() + 3000;
        while (!reply.contains("\r") && System.currentTimeMillis() < end) {
            byte[] b = conn.receiveFast();
            if (b == null || b.length == 0) {
                Thread.sleep(10);
            } else {
                reply += new String(b, StandardCharsets.ISO_8859_1);
            }
        }
        // Text before "IMGSET" is skipped and trim drops the CR, so "IMGSET 1 50 60\r" gives
        // sensor "1", contrast 50 and brightness 60. A reply without IMGSET, or with fewer than
        // four fields, makes the constructor throw.
        String[] imgsetFields = reply.substring(reply.indexOf("IMGSET")).trim().split(" ");
        originalContrast = Integer.parseInt(imgsetFields[2]);
        originalBrightness = Integer.parseInt(imgsetFields[3]);
        task = new ReadImageTaskMuseo(page, conn, new ImageReadyAction() {
            @Override
            public void addImage(byte[] data, ReadImageTaskMuseo.ImageInfo info) {
                try {
                    File dir = new File(AppDataProps.get().getAppDataPath(), "temp" + File.separator + "images");
                    dir.mkdirs();
                    // A file name is the prefix plus a timestamp to the millisecond, e.g. "T_"
                    // followed by 17 digits, with the extension the task reports in info.format.
                    String id = prefix + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
                    File file = new File(dir, id + "." + info.format);
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    }
                    page.addImageOEM(file.getPath(), info.decodedLabel == null ? "" : info.decodedLabel);
                } catch (Exception ex) {
                    log.error("OEM image not saved", ex);
                } finally {
                    page.stopWaitingImageMonitor();
                    oemImageTaskComplete = true;
                }
            }

            @Override
            public void updateVideoImage(java.awt.Image frame) {
            }

            @Override
            public void errorHandling(String errMsg) {
                page.stopWaitingImageMonitor();
                oemImageTaskComplete = true;
                JException.showException(null, new Exception(errMsg));
            }
        });
        task.setSensorID(imgsetFields[1]);
        task.startRead();
    }

    /**
     * Returns the value IMGGET read at construction, not any value set since.
     */
    public int getContrast() throws Exception {
        return originalContrast;
    }

    public int getBrightness() throws Exception {
        return originalBrightness;
    }

    public void setContrastAndBrightness(int contrast, int brightness) {
        task.setContrastAndBrightness(contrast, brightness);
    }

    public void captureAutoImage() throws Exception {
        // Only the auto capture marks a capture as pending; capture clears the mark again if
        // starting fails.
        oemImageTaskComplete = false;
        capture("A_", "00");
    }

    public void captureOnTriggerImage() throws Exception {
        capture("T_", "11");
    }

    public void captureOnDecodeImage() throws Exception {
        capture("D_", "21");
    }

    public void turnOffImageCaptureOnOemDevice() throws Exception {
        task.abortCapture();
        page.stopWaitingImageMonitor();
        oemImageTaskComplete = true;
    }

    /** Puts back the settings the engine had when the page opened and stops reading. */
    public void resetOriginalOperativeMode() throws Exception {
        task.setContrastAndBrightness(originalContrast, originalBrightness);
        task.stopRead();
    }

    private void capture(String prefix, String mode) throws Exception {
        // Page parameters changed since the last capture are pushed first, and the flag is cleared
        // before the update.
        if (page.changedImageCapturesParameters) {
            page.changedImageCapturesParameters = false;
            page.updateImageCapturesParameters();
        }
        this.prefix = prefix;
        try {
            // Any capture still running is aborted before the new mode starts.
            task.abortCapture();
            task.startCapture(mode);
        } catch (Exception ex) {
            oemImageTaskComplete = true;
            throw ex;
        }
    }
}
