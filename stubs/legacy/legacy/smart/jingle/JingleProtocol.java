// Stands in for the maker's shared library (legacy.smart): the jingle (audio) download protocol. Both ends
// (DownloadAudio and the simulated scanner) use this one definition.
package legacy.smart.jingle;

import java.util.HexFormat;
import java.util.zip.CRC32;

/**
 * A jingle goes to the device in service mode as "$" commands, each answered "$>" when taken: after "$JM&lt;slot&gt;"
 * has chosen the slot, OPEN names the audio entry, DATA carries its bytes in blocks and FINISH checks and stores it.
 */
public class JingleProtocol {

    /** "$JO" + entry number (2 hex) + size in bytes (8 hex) + name on the device. */
    public static final String OPEN = "$JO";
    /** "$JD" + up to BLOCK bytes of the file as hex. */
    public static final String DATA = "$JD";
    /** "$JF" + CRC-32 of the whole file (8 hex): the device stores the entry in the chosen slot if size and CRC match. */
    public static final String FINISH = "$JF";
    public static final int BLOCK = 128;

    public String open(String sapName, int counter, int size) {
        return OPEN + JpUtil.toHexString2(counter) + String.format("%08X", size) + sapName;
    }

    public String data(byte[] b, int off, int len) {
        return DATA + HexFormat.of().withUpperCase().formatHex(b, off, off + len);
    }

    public String finish(byte[] all) {
        return FINISH + String.format("%08X", crc(all));
    }

    public static long crc(byte[] all) {
        CRC32 c = new CRC32();
        c.update(all);
        return c.getValue();
    }
}
