package com.belnozo.model.firmware;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import legacy.smart.util.SmartException;

/**
 * An OEM update package, run by the external updater: a ZIP archive with a manifest "package.txt"
 * (device=&lt;device name&gt;, firmware=&lt;name of the DFW file in the archive&gt;) and that DFW file.
 */
public class ZipFirmwareData {

    public String deviceName;
    private final File file;
    private final String firmware;

    public ZipFirmwareData(File file) throws Exception {
        this.file = file;
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry manifest = zip.getEntry("package.txt");
            if (manifest == null) {
                throw new SmartException(file.getName() + ": no package.txt");
            }
            Properties p = new Properties();
            p.load(new java.io.InputStreamReader(zip.getInputStream(manifest), StandardCharsets.UTF_8));
            deviceName = p.getProperty("device");
            firmware = p.getProperty("firmware");
            if (deviceName == null || firmware == null || zip.getEntry(firmware) == null) {
                throw new SmartException(file.getName() + ": package.txt must name the device and a firmware file in the package");
            }
        }
    }

    /** Unpacks the package's DFW file into a temporary file. */
    public File extractFirmware() throws Exception {
        File out = File.createTempFile("package", ".dfw");
        out.deleteOnExit();
        try (ZipFile zip = new ZipFile(file); InputStream in = zip.getInputStream(zip.getEntry(firmware))) {
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return out;
    }
}
