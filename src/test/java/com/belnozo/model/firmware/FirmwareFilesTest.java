/*
 * Checks what FirmwareData, S37FirmwareData and ZipFirmwareData read from sample files made by
 * FwSamples in a temporary folder. Good files must parse into the expected fields and block
 * counts. Broken variants, made by replacing text in a good file, must throw SmartException or set
 * the DFX reader's error flag.
 */
package com.belnozo.model.firmware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.hhr.upfirmware.JingleDFX;
import legacy.smart.util.SmartException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DFW, DFX, S37 and ZIP readers on good and broken files. */
class FirmwareFilesTest {

    /**
     * Not static, so each test method gets a fresh folder. Within a test, a name like bad.dfw is
     * overwritten on every loop pass.
     */
    @TempDir
    File dir;

    @Test
    void dfwLinearAnd2D() throws Exception {
        FirmwareData d = new FirmwareData(FwSamples.dfw(dir, "1D-1.0", "0x1A2B", "2.0.0", true));
        assertEquals("1D-1.0", d.protocol);
        assertEquals("2.0.0", d.release);
        assertEquals("1.0.1", d.releaseBoot);
        assertEquals("0x1A2B", d.pid);
        assertTrue(d.linear && !d.isDFX && d.checkPid && d.sendApplication && !d.sendBoot);
        assertEquals(3, d.getApplicationNumBlock()); // 600 bytes in 256-byte blocks
        assertEquals(1, d.getBootNumBlock());
        // A bare port name gets the serial defaults of 115200 baud, no parity, 8 data bits and 1
        // stop bit. A full connection line is returned unchanged.
        assertEquals("RS232:/dev/ttyUSB0:115200:N:8:1", d.getDefaultConnectionLine("/dev/ttyUSB0"));
        assertEquals("ETHERNET:127.0.0.1:51000", d.getDefaultConnectionLine("ETHERNET:127.0.0.1:51000"));

        FirmwareData d2 = new FirmwareData(FwSamples.dfw(dir, "1D-1.0", "0x1A2B", "2.1.0", false));
        assertFalse(d2.linear);
        // A non-linear file keeps the image as hex: 600 bytes give 1200 characters.
        assertTrue(d2.hex.startsWith("322E312E300A")); // "2.1.0\n"
        assertEquals(1200, d2.hex.length());
    }

    @Test
    void dfwPages() throws Exception {
        FirmwareData d = new FirmwareData(FwSamples.dfw(dir, "1D-1.1", "0x1A2B", "3.0.0", true));
        // Protocol 1D-1.1 adds the "ble" page after "app", so it sits at index 1.
        FirmwarePage ble = (FirmwarePage) d.getFirmwareApplicationPageList().get(1);
        assertEquals("ble", ble.getLabelBlock());
        assertEquals("0x1A2B", ble.getPid());
        assertEquals("true", ble.getDeveloper_only());
        // A developer-only page starts out not selected.
        assertFalse(ble.isSelected);
        assertEquals("boot", ((FirmwarePage) d.getFirmwareBootPageList().get(0)).getLabelBlock());
    }

    @Test
    void dfwBroken() throws Exception {
        String good = Files.readString(FwSamples.dfw(dir, "1D-1.0", "0x1A2B", "2.0.0", true).toPath());
        // Starts 6 characters in, just past "[app]\n", and ends two hex digits after the first
        // '*'. That is the whole first data line of the application, including its sum.
        String data = good.substring(good.indexOf("[app]\n") + 6, good.indexOf('*') + 3);
        for (String[] bad : new String[][] {
                {data, data.substring(0, data.length() - 1) + (data.endsWith("0") ? "1" : "0")}, // wrong sum
                {"[app]", "[page]"}, // unknown section
                {"pid=0x1A2B\n", ""}, // required key missing
                {"linear=true", "linear true"}}) { // not key=value
            // The replaced text becomes the assertion message, so a failure names the variant.
            File f = FwSamples.write(new File(dir, "bad.dfw"), good.replace(bad[0], bad[1]).getBytes(StandardCharsets.US_ASCII));
            assertThrows(SmartException.class, () -> new FirmwareData(f), bad[1]);
        }
    }

    @Test
    void dfxPackage() throws Exception {
        File dfw = FwSamples.dfw(dir, "1D-1.0", "0x1A2B", "2.0.0", true);
        File s37 = FwSamples.s37(dir, "0x1A2B", "2.0.0");
        // The dfx.txt manifest names each part. A jingle line gives slot, file and sound name,
        // here slot 2, beep.wav and BEEP.
        File dfx = FwSamples.zip(new File(dir, "fw.DFX"), "dfx.txt",
                "firmware=fw.dfw\nimagebin=img.bin\nbackupbin=bak.bin\ns37=eth.s37\njingle=2,beep.wav,BEEP\n",
                "fw.dfw", dfw, "img.bin", "IMG", "bak.bin", "BAK", "eth.s37", s37, "beep.wav", "RIFF");
        FirmwareData d = new FirmwareData(dfx);
        assertTrue(d.isDFX);
        assertFalse(d.dfxReader.isError());
        assertEquals("2.0.0", d.release);
        assertEquals("img.bin", d.dfxReader.getNameImageBin());
        assertArrayEquals("BAK".getBytes(), Files.readAllBytes(d.dfxReader.getFileBackupBin().toPath()));
        assertEquals("eth.s37", d.dfxReader.getNameS37());
        Map<Integer, JingleDFX> j = d.dfxReader.getJingles();
        assertEquals("BEEP", j.get(2).sapName);
        assertEquals("RIFF", Files.readString(new File(j.get(2).file).toPath()));

        // The manifest names a DFW that the archive lacks, so the reader flags an error instead of
        // throwing.
        File broken = FwSamples.zip(new File(dir, "bad.dfx"), "dfx.txt", "firmware=missing.dfw\n");
        assertTrue(new FirmwareData(broken).dfxReader.isError());
        File noManifest = FwSamples.zip(new File(dir, "none.dfx"), "fw.dfw", dfw);
        FirmwareData n = new FirmwareData(noManifest);
        // With no manifest, nothing is read, so protocol stays null.
        assertTrue(n.dfxReader.isError());
        assertNull(n.protocol);
    }

    @Test
    void s37Records() throws Exception {
        S37FirmwareData s = new S37FirmwareData(FwSamples.s37(dir, "0x5A01", "4.0.0"));
        assertEquals("0x5A01", s.pid);
        assertEquals("4.0.0", s.release);
        assertEquals("0x5A01", s.hhsSwid);
        assertNull(s.hhsPassthroughPid);
        assertTrue(s.checkPid);
        assertNotNull(s.fileS37);

        String good = Files.readString(s.fileS37.toPath());
        String[] lines = good.split("\n");
        // Line index 1 is the first data record, after the S0 header.
        String data = lines[1];
        int sum = Integer.parseInt(data.substring(data.length() - 2), 16);
        for (String bad : new String[] {
                data.substring(0, data.length() - 2) + String.format("%02X", (sum + 1) & 0xFF), // checksum
                data.substring(0, data.length() - 4) + data.substring(data.length() - 2), // length
                "S4" + data.substring(2), // reserved type
                data.replace('S', 'X')}) { // not a record
            File f = FwSamples.write(new File(dir, "bad.s37"), good.replace(data, bad).getBytes(StandardCharsets.US_ASCII));
            SmartException x = assertThrows(SmartException.class, () -> new S37FirmwareData(f), bad);
            assertTrue(x.getMessage().contains("line 2"), x.getMessage());
        }
        // A file without its S0 header is refused as well.
        File noHeader = FwSamples.write(new File(dir, "nohead.s37"), good.replace(lines[0] + "\n", "").getBytes(StandardCharsets.US_ASCII));
        assertThrows(SmartException.class, () -> new S37FirmwareData(noHeader));
    }

    @Test
    void zipPackage() throws Exception {
        File dfw = FwSamples.dfw(dir, "1D-1.0", "0x1A2B", "2.0.0", true);
        ZipFirmwareData z = new ZipFirmwareData(FwSamples.zip(new File(dir, "p.zip"), "package.txt", "device=SIM OEM\nfirmware=fw.dfw\n", "fw.dfw", dfw));
        assertEquals("SIM OEM", z.deviceName);
        assertArrayEquals(Files.readAllBytes(dfw.toPath()), Files.readAllBytes(z.extractFirmware().toPath()));
        // The manifest names fw.dfw, but the archive does not contain it, so construction fails.
        File noFw = FwSamples.zip(new File(dir, "q.zip"), "package.txt", "device=SIM OEM\nfirmware=fw.dfw\n");
        assertThrows(SmartException.class, () -> new ZipFirmwareData(noFw));
    }
}
