/*
 * Unpacks a ZIP archive under a base folder. Each entry is resolved against the normalized
 * absolute folder, and any entry whose normalized path leaves that folder is refused.
 */
package com.belnozo.utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * Unpacks zipFile into folder, creating folders and overwriting files. An entry that would land outside
     * folder throws before it is written.
     */
    public static void extractZipFile(String folder, String zipFile) throws IOException {
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // normalize removes "..", so an entry "../x" resolves beside the folder and fails
                // startsWith, which compares whole path elements.
                Path target = base.resolve(entry.getName()).normalize();
                if (!target.startsWith(base)) {
                    throw new IOException("Zip entry outside of \"" + folder + "\": " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry's bytes from the stream. Parent folders are
                    // created first because an entry may come without its folder entries.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
