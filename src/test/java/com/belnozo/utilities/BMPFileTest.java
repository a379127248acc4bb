/*
 * Writes 8-bit gray pixel arrays with BMPFile.saveBitmap and reads each file back with ImageIO,
 * checking the size and every pixel at its position for two sizes: 640×480, and 5×3, whose width
 * needs padded rows.
 */
package com.belnozo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BMPFileTest {

    @TempDir
    Path dir;

    /** The first input row is the top row; a width that is no multiple of 4 gets padded rows. */
    @Test
    void grayPixelsReadBackInPlace() throws Exception {
        for (int[] size : new int[][]{{640, 480}, {5, 3}}) {
            int w = size[0];
            int h = size[1];
            byte[] px = new byte[w * h];
            for (int i = 0; i < px.length; i++) {
                // The value for column x of row y is 7(y·w + x) + y. Neighbouring rows differ by
                // 7w + 1 mod 256 (129 for w = 640, 36 for w = 5), so swapped or shifted rows fail.
                px[i] = (byte) (i * 7 + i / w);
            }
            File f = dir.resolve(w + ".bmp").toFile();
            new BMPFile().saveBitmap(f.getPath(), px, w, h);

            BufferedImage img = ImageIO.read(f);
            assertEquals(w, img.getWidth());
            assertEquals(h, img.getHeight());
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // & 0xFF turns the signed byte back into the 0..255 sample that the raster
                    // returns.
                    assertEquals(px[y * w + x] & 0xFF, img.getRaster().getSample(x, y, 0), "pixel " + x + "," + y);
                }
            }
        }
    }
}
