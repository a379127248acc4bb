/*
 * Part of the simulated scanner (stands in for a real barcode scanner): its image capture. It
 * computes each image from its settings and the request (sensor, format, brightness, contrast,
 * capture mode, a frame counter) and sends it to the host in the frames that
 * legacy.smart.hhr.readimage2D.ReadImageTaskMuseo reads. Joined to the scanner in Faces.
 */
package simdevice;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.imageio.ImageIO;

final class ImageFace {

    /** Frame start: ESC "IMG". */
    static final byte[] MAGIC = {0x1B, 'I', 'M', 'G'};
    /** Resolution per sensor: sensor ID (hex) modulo the number of entries. */
    static final int[][] SIZES = {{640, 480}, {1280, 800}, {1280, 960}};
    /** The simulated operator pulls the trigger this often in the trigger and decode modes. */
    static final long TRIGGER_MS = 2000;
    static final long FRAME_MS = 200;
    static final int SEQUENCE_LENGTH = 5;

    private volatile OutputStream imageOut;
    private int sensor;
    private int contrast;
    private int brightness;
    private int frame;
    /** Each capture or abort starts a new generation; a worker stops when its own has passed. */
    private volatile int generation;

    /** Scanner argument "--image-port N": the image socket (Ethernet hosts) on 127.0.0.1:N; none without it. */
    static void init(SimState s, String[] args) throws IOException {
        int port = 0;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--image-port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        s.ext.put("image", new ImageFace(port));
    }

    static boolean line(SimState s, String line, OutputStream out) throws IOException {
        return ((ImageFace) s.ext.get("image")).command(line, out);
    }

    /** FRS image capture: 02 91 imager... format. */
    static boolean frs(SimState s, byte[] cmd, OutputStream out) throws IOException {
        if (cmd.length < 3 || cmd[0] != 0x02 || cmd[1] != (byte) 0x91) {
            return false;
        }
        SimSession.frsReply(out, ((ImageFace) s.ext.get("image")).frsCapture(Arrays.copyOfRange(cmd, 2, cmd.length)));
        return true;
    }

    private ImageFace(int imagePort) throws IOException {
        if (imagePort <= 0) {
            return;
        }
        ServerSocket server = new ServerSocket(imagePort, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket c = server.accept();
                    imageOut = c.getOutputStream();
                    // the host sends nothing here; the socket is done when the host closes it
                    while (c.getInputStream().read() >= 0) {
                    }
                    imageOut = null;
                    c.close();
                } catch (IOException ex) {
                    imageOut = null;
                }
            }
        }, "sim-image-socket");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Handles one command line of a plain device (without its CR). Returns false when it is no
     * image command. Images go to the image socket when the host has one open, otherwise to out.
     */
    private boolean command(String line, OutputStream out) throws IOException {
        String[] f = line.trim().split(" ");
        switch (f[0]) {
            case "IMGSET":
                synchronized (this) {
                    sensor = Integer.parseInt(f[1], 16);
                    contrast = Integer.parseInt(f[2]);
                    brightness = Integer.parseInt(f[3]);
                }
                return true;
            case "IMGCAP":
                start(f[1], out);
                return true;
            case "IMGABT":
                generation++;
                return true;
            case "IMGGET":
                SimSession.line(out, String.format("IMGSET %02X %d %d", sensor, contrast, brightness));
                return true;
            default:
                return false;
        }
    }

    /** The image file in the format asked for (last byte), from the imager before it. */
    private byte[] frsCapture(byte[] args) throws IOException {
        char format = "JBRT".charAt(args[args.length - 1] & 3);
        int imager = args.length > 1 ? args[args.length - 2] & 0xFF : 0;
        BufferedImage img;
        synchronized (this) {
            sensor = imager;
            img = render(SIZES[imager % SIZES.length], "FRS", null);
        }
        return encode(img, format);
    }

    private void start(String mode, OutputStream out) {
        int gen = ++generation;
        Thread t = new Thread(() -> {
            try {
                switch (mode) {
                    case "00":
                        send(out, 'S', 0, null, mode);
                        break;
                    case "11":
                    case "21":
                        while (sleep(TRIGGER_MS) && gen == generation) {
                            send(out, 'S', 0, mode.equals("21") ? "SIM" + String.format("%06d", frame) : null, mode);
                        }
                        break;
                    case "25":
                        for (int i = 1; i <= SEQUENCE_LENGTH && gen == generation; i++) {
                            send(out, 'Q', i, null, mode);
                            sleep(FRAME_MS);
                        }
                        break;
                    case "07":
                        while (gen == generation && sleep(FRAME_MS)) {
                            send(out, 'V', 0, null, mode);
                        }
                        break;
                    default:
                        System.out.println("sim image: unknown capture mode " + mode);
                }
            } catch (IOException ex) {
                System.out.println("sim image: " + ex);
            }
        }, "sim-image-" + mode);
        t.setDaemon(true);
        t.start();
    }

    private static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException ex) {
            return false;
        }
    }

    /** One frame: MAGIC, type, format, sequence id (4), label length (2), label, data length (4), data. */
    private void send(OutputStream out, char type, int seq, String label, String mode) throws IOException {
        // sequences come as the sensor's raw frames, everything else as JPEG
        char format = type == 'Q' ? 'R' : 'J';
        byte[] data;
        synchronized (this) {
            int[] size = type == 'V' ? new int[]{320, 240} : SIZES[sensor % SIZES.length];
            data = encode(render(size, mode, label), format);
        }
        byte[] l = label == null ? new byte[0] : label.getBytes("ISO-8859-1");
        ByteArrayOutputStream b = new ByteArrayOutputStream(data.length + 32);
        DataOutputStream d = new DataOutputStream(b);
        d.write(MAGIC);
        d.write(type);
        d.write(format);
        d.writeInt(seq);
        d.writeShort(l.length);
        d.write(l);
        d.writeInt(data.length);
        d.write(data);
        OutputStream o = imageOut;
        SimSession.write(o != null ? o : out, b.toByteArray());
    }

    /** A grey test picture: gradient, bars from the label or frame number, and the settings as text. */
    private BufferedImage render(int[] size, String mode, String label) {
        int w = size[0];
        int h = size[1];
        frame++;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        for (int y = 0; y < h; y++) {
            g.setColor(new Color(0x404040 + 0x010101 * (y * 160 / h)));
            g.drawLine(0, y, w, y);
        }
        g.setColor(Color.WHITE);
        g.fillRect(w / 8, h / 3, w * 3 / 4, h / 3);
        g.setColor(Color.BLACK);
        String bars = Integer.toBinaryString((label == null ? "F" + frame : label).hashCode() | 0x80000000);
        int bw = w * 3 / 4 / (bars.length() + 4);
        for (int i = 0; i < bars.length(); i++) {
            if (bars.charAt(i) == '1') {
                g.fillRect(w / 8 + (i + 2) * bw, h / 3 + h / 24, bw, h / 4);
            }
        }
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, Math.max(12, h / 20)));
        g.drawString("sensor " + sensor + "  mode " + mode + "  frame " + frame, w / 16, h / 8);
        g.drawString("contrast " + contrast + "  brightness " + brightness + (label == null ? "" : "  " + label), w / 16, h * 15 / 16);
        g.dispose();
        byte[] px = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < px.length; i++) {
            int v = 128 + ((px[i] & 0xFF) - 128) * (100 + contrast) / 100 + brightness;
            px[i] = (byte) Math.max(0, Math.min(255, v));
        }
        return img;
    }

    /** J jpg, B bmp, T tiff, R raw (one grey byte per pixel, rows from the top). */
    static byte[] encode(BufferedImage img, char format) throws IOException {
        if (format == 'R') {
            return ((DataBufferByte) img.getRaster().getDataBuffer()).getData().clone();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format == 'J' ? "jpg" : format == 'B' ? "bmp" : "tiff", out);
        return out.toByteArray();
    }
}
