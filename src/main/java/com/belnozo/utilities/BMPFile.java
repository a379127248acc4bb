package com.belnozo.utilities;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a headerless 8-bit grey image (one byte per pixel, rows from the top) as a BMP file: 8 bits
 * per pixel with a 256-entry grey palette, rows stored bottom-up and padded to 4 bytes.
 */
public class BMPFile {

    public void saveBitmap(String filePath, byte[] pixels, int width, int height) throws IOException {
        int stride = (width + 3) & ~3;
        int offset = 14 + 40 + 256 * 4;
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filePath)))) {
            out.writeByte('B');
            out.writeByte('M');
            writeIntLE(out, offset + stride * height);
            writeIntLE(out, 0);
            writeIntLE(out, offset);
            writeIntLE(out, 40);
            writeIntLE(out, width);
            writeIntLE(out, height);
            out.writeShort(0x0100); // planes = 1, little-endian
            out.writeShort(0x0800); // 8 bits per pixel, little-endian
            writeIntLE(out, 0);
            writeIntLE(out, stride * height);
            writeIntLE(out, 2835);
            writeIntLE(out, 2835);
            writeIntLE(out, 256);
            writeIntLE(out, 0);
            for (int i = 0; i < 256; i++) {
                writeIntLE(out, i * 0x010101);
            }
            byte[] pad = new byte[stride - width];
            for (int y = height - 1; y >= 0; y--) {
                out.write(pixels, y * width, width);
                out.write(pad);
            }
        }
    }

    private static void writeIntLE(DataOutputStream out, int v) throws IOException {
        out.writeInt(Integer.reverseBytes(v));
    }
}
