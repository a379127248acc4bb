// Stands in for the maker's shared library (legacy.smart): MD5 of a file.
package legacy.smart.util;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

public class MD5Util {

    /** The MD5 of the file's content in lower-case hex, the form the update server lists. */
    public static String MD5File(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new DigestInputStream(Files.newInputStream(f.toPath()), md)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
