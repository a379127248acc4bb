/*
 * Stand-in for the maker's legacy.smart.hhr.readimage2D.ReadImageTaskMuseo: drives image capture on a
 * device and hands the images to an ImageReadyAction. Plain devices speak the image commands (IMGSET,
 * IMGCAP, IMGABT) and send the frames of HEADER below (on the image socket for Ethernet, else on
 * the connection); FRS devices capture one image at a time through DeviceFRS.imageCapture.
 */
package legacy.smart.hhr.readimage2D;

import com.belnozo.model.device.DeviceFRS;
import com.belnozo.view.jxbrowser.swing.ImageCapturePage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;

import org.apache.log4j.Logger;

public class ReadImageTaskMuseo {

    private static final Logger log = Logger.getLogger(ReadImageTaskMuseo.class);

    /** Milliseconds the page keeps its monitor up after pulling an image. */
    public static long IMG_RQ_TOUT = 1000;
    /** A requested single image that has not come after this long is reported as an error. */
    static final long IMAGE_TIMEOUT = 10000;
    private static final byte[] MAGIC = {0x1B, 'I', 'M', 'G'};
    /** Frame header: MAGIC, type, format, sequence id (4), label length (2). */
    private static final int HEADER = 12;

    public static class ImageInfo {

        public enum Type {
            Single, Sequence
        }

        public enum Format {
            jpg, bmp, raw, tiff
        }

        public Type type;
        public Format format;
        public String decodedLabel;
        public int sequenceId;

        ImageInfo(Type type, Format format, String decodedLabel, int sequenceId) {
            this.type = type;
            this.format = format;
            this.decodedLabel = decodedLabel;
            this.sequenceId = sequenceId;
        }
    }

    private final ImageCapturePage page;
    private final Connection conn;
    private final ImageReadyAction action;
    private volatile DeviceFRS deviceFRS;
    private String sensorID = "00";
    private String imageFormat = "00";
    private String sentParameters = "";
    private String lastMode = "00";
    private volatile boolean video;
    private volatile long waitingSince;
    private volatile Thread reader;
    private byte[] lastImage;
    private byte[] buf = new byte[1 << 16];
    private int len;

    public ReadImageTaskMuseo(ImageCapturePage page, Connection conn, ImageReadyAction action) {
        this.page = page;
        this.conn = conn;
        this.action = action;
    }

    public void setDeviceFRS(DeviceFRS deviceFRS) {
        this.deviceFRS = deviceFRS;
    }

    public void setSensorID(String id) {
        sensorID = id;
    }

    public void setImageFormat(String code) {
        imageFormat = code;
    }

    /** Sends the settings to a plain device when they differ from the last ones sent. */
    public void setContrastAndBrightness(int contrast, int brightness) {
        String p = sensorID + " " + contrast + " " + brightness;
        if (deviceFRS != null || p.equals(sentParameters)) {
            return;
        }
        try {
            send("IMGSET " + p);
            sentParameters = p;
        } catch (Exception ex) {
            log.error("image settings not sent", ex);
        }
    }

    public void enableVideo(boolean on) {
        video = on;
    }

    /** Drops a partly received frame and any pending wait for an image. */
    public synchronized void resetState() {
        len = 0;
        waitingSince = 0;
    }

    /** Mode "00" auto, "11" on trigger, "21" on decode, "25" sequence, "07" preview; false for FRS. */
    public boolean startCapture(String mode) throws Exception {
        if (deviceFRS != null) {
            return false;
        }
        lastMode = mode;
        if (mode.equals("00")) {
            page.showWaitingImageMonitor();
            waitingSince = System.currentTimeMillis();
        }
        send("IMGCAP " + mode);
        return true;
    }

    public boolean startCapture() throws Exception {
        return startCapture(lastMode);
    }

    public void abortCapture() throws Exception {
        waitingSince = 0;
        if (deviceFRS == null) {
            send("IMGABT");
        }
    }

    /** One FRS capture with the selected imager and format; the wait monitor is up meanwhile. */
    public void startFRSCapture(JDialog owner) {
        page.showWaitingImageMonitor();
        try {
            byte[] data = deviceFRS.imageCapture(sensorID, imageFormat);
            if (!DeviceFRS.commandSuccess(data)) {
                action.errorHandling(LRes.getString("IMAGE_CAPTURE_NO_IMAGE"));
                return;
            }
            ImageInfo.Format f = ImageInfo.Format.values()[Integer.parseInt(imageFormat, 16) & 3];
            deliver(data, new ImageInfo(ImageInfo.Type.Single, f, null, 0));
        } catch (Exception ex) {
            action.errorHandling(ex.getMessage());
        }
    }

    /** The last still image received. */
    public byte[] getImage(ProgressMonitorInterface m) throws Exception {
        byte[] img = lastImage;
        if (img == null) {
            throw new Exception(LRes.getString("IMAGE_CAPTURE_NO_IMAGE"));
        }
        m.setCurrent("", img.length);
        return img;
    }

    /** Starts the reader of image frames (plain devices; FRS replies are read by DeviceFRS). */
    public synchronized void startRead() {
        if (reader != null) {
            return;
        }
        reader = new Thread(this::readLoop, "image-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void stopRead() throws Exception {
        Thread t = reader;
        reader = null;
        if (t != null) {
            t.join(2000);
        }
    }

    private void send(String command) throws Exception {
        conn.sendBytes((command + "\r").getBytes(StandardCharsets.ISO_8859_1));
    }

    private void readLoop() {
        while (reader == Thread.currentThread()) {
            try {
                // frames come on the image socket while it is open, otherwise on the connection
                byte[] chunk = null;
                InputStream in = deviceFRS == null && conn.isEthernet() ? ((HHRSocket) conn).getImageInputStream() : null;
                if (in != null) {
                    chunk = in.readNBytes(in.available());
                } else if (deviceFRS == null) {
                    chunk = conn.receiveFast();
                }
                if (chunk != null && chunk.length > 0) {
                    parse(chunk);
                } else {
                    Thread.sleep(10);
                }
                long w = waitingSince;
                if (w > 0 && System.currentTimeMillis() - w > IMAGE_TIMEOUT) {
                    waitingSince = 0;
                    action.errorHandling(LRes.getString("IMAGE_CAPTURE_NO_IMAGE"));
                }
            } catch (Exception ex) {
                log.error("image reader", ex);
            }
        }
    }

    /** Appends the bytes and hands on every complete frame; bytes before a frame start are dropped. */
    private synchronized void parse(byte[] chunk) throws Exception {
        if (len + chunk.length > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(2 * buf.length, len + chunk.length));
        }
        System.arraycopy(chunk, 0, buf, len, chunk.length);
        len += chunk.length;
        while (true) {
            int start = 0;
            while (start + MAGIC.length <= len && !Arrays.equals(buf, start, start + MAGIC.length, MAGIC, 0, MAGIC.length)) {
                start++;
            }
            drop(Math.min(start, len));
            if (len < HEADER) {
                return;
            }
            ByteBuffer b = ByteBuffer.wrap(buf, 0, len);
            int labelLen = b.getShort(10) & 0xFFFF;
            if (len < HEADER + labelLen + 4) {
                return;
            }
            int dataLen = b.getInt(HEADER + labelLen);
            int end = HEADER + labelLen + 4 + dataLen;
            if (len < end) {
                return;
            }
            byte type = buf[4];
            int format = "JBRT".indexOf(buf[5]);
            String label = labelLen == 0 ? null : new String(buf, HEADER, labelLen, StandardCharsets.ISO_8859_1);
            int seq = b.getInt(6);
            byte[] data = Arrays.copyOfRange(buf, end - dataLen, end);
            drop(end);
            if (format < 0) {
                log.error("image of unknown format dropped");
            } else if (type == 'V') {
                if (video) {
                    action.updateVideoImage(ImageIO.read(new ByteArrayInputStream(data)));
                }
            } else {
                ImageInfo.Type t = type == 'Q' ? ImageInfo.Type.Sequence : ImageInfo.Type.Single;
                deliver(data, new ImageInfo(t, ImageInfo.Format.values()[format], label, seq));
            }
        }
    }

    private void drop(int n) {
        System.arraycopy(buf, n, buf, 0, len - n);
        len -= n;
    }

    private void deliver(byte[] data, ImageInfo info) {
        waitingSince = 0;
        lastImage = data;
        try {
            action.addImage(data, info);
        } catch (RuntimeException ex) {
            log.error("image not shown", ex);
        }
    }
}
