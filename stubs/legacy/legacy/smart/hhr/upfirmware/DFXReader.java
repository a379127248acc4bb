// Stand-in for the maker's legacy.smart.hhr.upfirmware.DFXReader: reads a DFX package in the plain format
// defined here.
package legacy.smart.hhr.upfirmware;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * DFX package: a ZIP archive holding the manifest "dfx.txt" and the files it names:
 * <pre>
 * firmware=app.dfw         the DFW firmware (required)
 * imagebin=eth_image.bin   Ethernet application image (optional)
 * backupbin=eth_backup.bin Ethernet backup image (optional)
 * s37=eth.s37              S-record image for the remote upgrade (optional)
 * jingle=1,beep.wav,BEEP   jingle: index, WAV file, name on the scanner (any number)
 * </pre>
 * The files are unpacked into a temporary folder. A missing manifest or file marks the reader in error.
 */
public class DFXReader {

    private boolean error = false;
    private File firmware, imageBin, backupBin, s37;
    private String nameImageBin, nameBackupBin, nameS37;
    private final Map<Integer, JingleDFX> jingles = new TreeMap<>();

    public DFXReader read(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            File dir = Files.createTempDirectory("dfx").toFile();
            dir.deleteOnExit();
            String manifest = new String(zip.getInputStream(entry(zip, "dfx.txt")).readAllBytes(),
                    StandardCharsets.UTF_8);
            for (String line : manifest.split("\\R")) {
                int eq = line.indexOf('=');
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String key = line.substring(0, Math.max(eq, 0)).trim();
                String v = line.substring(eq + 1).trim();
                if (key.equals("jingle")) {
                    String[] f = v.split(",");
                    JingleDFX j = new JingleDFX();
                    j.wavName = f[1].trim();
                    j.sapName = f[2].trim();
                    j.file = unpack(zip, j.wavName, dir).getAbsolutePath();
                    jingles.put(Integer.valueOf(f[0].trim()), j);
                } else if (key.equals("firmware")) {
                    firmware = unpack(zip, v, dir);
                } else if (key.equals("imagebin")) {
                    imageBin = unpack(zip, nameImageBin = v, dir);
                } else if (key.equals("backupbin")) {
                    backupBin = unpack(zip, nameBackupBin = v, dir);
                } else if (key.equals("s37")) {
                    s37 = unpack(zip, nameS37 = v, dir);
                } else {
                    throw new IllegalArgumentException("dfx.txt: unknown line " + line);
                }
            }
            error = firmware == null;
        } catch (Exception x) {
            error = true;
        }
        return this;
    }

    private static ZipEntry entry(ZipFile zip, String name) throws Exception {
        ZipEntry e = zip.getEntry(name);
        if (e == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return e;
    }

    private static File unpack(ZipFile zip, String name, File dir) throws Exception {
        File f = new File(dir, new File(name).getName());
        try (InputStream in = zip.getInputStream(entry(zip, name))) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        f.deleteOnExit();
        return f;
    }

    public boolean isError() {
        return error;
    }

    File getFileFirmware() {
        return firmware;
    }

    public File getFileImageBin() {
        return imageBin;
    }

    public File getFileBackupBin() {
        return backupBin;
    }

    public File getFileS37() {
        return s37;
    }

    public String getNameImageBin() {
        return nameImageBin;
    }

    public String getNameBackupBin() {
        return nameBackupBin;
    }

    public String getNameS37() {
        return nameS37;
    }

    public Map<Integer, JingleDFX> getJingles() {
        return jingles;
    }
}
