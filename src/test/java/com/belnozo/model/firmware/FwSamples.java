/*
 * Writes small firmware files in the text formats the readers parse. image builds an application
 * image whose first line is its release, and data turns bytes into lines of 32 hex-encoded bytes,
 * each ending with '*' and a one-byte sum. dfw combines a key=value header with application,
 * optional developer-only, and boot sections. record and s37 build Motorola S-records. zip packs
 * name and content pairs.
 */
package com.belnozo.model.firmware;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small firmware files in the formats the readers define. */
public final class FwSamples {

    /**
     * Only static helpers, so no instances are made.
     */
    private FwSamples() {
    }

    /** An application image: its release line, then filler. */
    public static byte[] image(String release, int size) {
        byte[] b = new byte[size];
        byte[] r = (release + "\n").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < size; i++) {
            // For release "2.0.0" the first 6 bytes are "2.0.0\n". Byte i then holds i cast to
            // byte, which wraps every 256.
            b[i] = i < r.length ? r[i] : (byte) i;
        }
        return b;
    }

    public static String data(byte[] image) {
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < image.length; off += 32) {
            int sum = 0;
            // The last line may be short: 600 bytes give 18 full lines and one of 24 bytes.
            for (int i = off; i < Math.min(off + 32, image.length); i++) {
                sb.append(String.format("%02X", image[i]));
                sum += image[i] & 0xFF;
            }
            // The sum is the low byte of the unsigned byte total. %n writes the platform line
            // separator.
            sb.append(String.format("*%02X%n", sum & 0xFF));
        }
        return sb.toString();
    }

    /** A DFW file; for 1D-1.1 its application page is labelled "app" and a developer-only page "ble" follows. */
    public static File dfw(File dir, String protocol, String pid, String release, boolean linear) throws IOException {
        // For 1D-1.1, sections carry label, pid and developer-only flag, as in "[app ble 0x1A2B
        // true]". Otherwise they are plain "[app]".
        String text = "protocol=" + protocol + "\ndevice=SIM SCANNER\nrelease=" + release + "\nboot=1.0.1\npid=" + pid
                + "\nlinear=" + linear + "\n" + (protocol.equals("1D-1.1") ? "[app app " + pid + " false]\n" : "[app]\n")
                + data(image(release, 600))
                + (protocol.equals("1D-1.1") ? "[app ble " + pid + " true]\n" + data(image("ble", 40)) : "")
                + "[boot]\n" + data(image("1.0.1", 40));
        // The release goes into the file name, so samples of different releases in one folder do
        // not overwrite each other.
        return write(new File(dir, "fw" + release + ".dfw"), text.getBytes(StandardCharsets.US_ASCII));
    }

    /** One S-record of type t. */
    public static String record(int t, int address, byte[] data) {
        // The address is 2 bytes for types 0, 1 and 9, 3 bytes for types 2 and 8, and 4 bytes
        // otherwise.
        int alen = t == 0 || t == 1 || t == 9 ? 2 : t == 2 || t == 8 ? 3 : 4;
        // count covers the address, data and the checksum byte, and the checksum sum starts from
        // count.
        int count = alen + data.length + 1, sum = count;
        StringBuilder sb = new StringBuilder("S" + t + String.format("%02X", count));
        for (int i = alen - 1; i >= 0; i--) {
            sb.append(String.format("%02X", (address >> (8 * i)) & 0xFF));
            sum += (address >> (8 * i)) & 0xFF;
        }
        for (byte d : data) {
            sb.append(String.format("%02X", d));
            sum += d & 0xFF;
        }
        // The checksum is the one's complement of the low sum byte. Example: record(7, 0x8000,
        // empty) has count 5 and sum 5 + 0x80 = 0x85, giving S705000080007A.
        return sb.append(String.format("%02X", ~sum & 0xFF)).toString();
    }

    public static File s37(File dir, String pid, String release) throws IOException {
        // The S0 header at address 0 carries pid, release and swid as text.
        StringBuilder sb = new StringBuilder(record(0, 0, ("pid=" + pid + ";release=" + release + ";swid=" + pid).getBytes(StandardCharsets.US_ASCII)));
        byte[] img = image(release, 96);
        for (int off = 0; off < img.length; off += 32) {
            // A 96-byte image gives three S3 records at 0x8000, 0x8020 and 0x8040.
            sb.append("\n").append(record(3, 0x8000 + off, java.util.Arrays.copyOfRange(img, off, off + 32)));
        }
        // The S7 record ends the file, followed by a final newline.
        sb.append("\n").append(record(7, 0x8000, new byte[0])).append("\n");
        return write(new File(dir, "fw" + release + ".S37"), sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    public static File swu(File dir, String pid, String release) throws IOException {
        byte[] head = ("SWU pid=" + pid + ";release=" + release + "\n").getBytes(StandardCharsets.US_ASCII);
        // copyOf pads with 3000 zero bytes after the header line.
        byte[] all = java.util.Arrays.copyOf(head, head.length + 3000);
        return write(new File(dir, "fw" + release + ".swu"), all);
    }

    /** A ZIP archive of name/content pairs. */
    public static File zip(File file, Object... entries) throws IOException {
        // Entries alternate between name and content, so an even count is expected. Content is
        // either a File copied byte for byte or a String written as UTF-8.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                Object c = entries[i + 1];
                z.write(c instanceof File ? Files.readAllBytes(((File) c).toPath()) : ((String) c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /**
     * Overwrites any existing file of that name.
     */
    static File write(File f, byte[] b) throws IOException {
        Files.write(f.toPath(), b);
        return f;
    }
}
