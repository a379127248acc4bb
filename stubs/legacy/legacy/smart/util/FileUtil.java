// Stands in for the maker's shared library (legacy.smart): file helpers.
package legacy.smart.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    /** The extension after the last dot of the name, lower case, without the dot; "" when none. */
    public static String getExtension(File f) {
        String n = f.getName();
        int i = n.lastIndexOf('.');
        return i < 0 ? "" : n.substring(i + 1).toLowerCase();
    }

    /** Copies src to dst, replacing dst only when overwrite is set and creating dst's folders when mkdirs is set. */
    public static void copyFile(String src, String dst, boolean overwrite, boolean mkdirs) throws IOException {
        File d = new File(dst);
        if (mkdirs && d.getParentFile() != null) {
            d.getParentFile().mkdirs();
        }
        if (overwrite) {
            Files.copy(new File(src).toPath(), d.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(new File(src).toPath(), d.toPath());
        }
    }
}
