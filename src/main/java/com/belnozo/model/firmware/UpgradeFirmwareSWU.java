package com.belnozo.model.firmware;

import com.belnozo.model.device.DeviceFRS;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.swing.JDialog;

import legacy.smart.hhr.device.DeviceId;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

/**
 * Sends a software-update (SWU) package to an FRS scanner, which checks and installs it. The package is a text
 * line "SWU pid=&lt;PID&gt;;release=&lt;release&gt;" and the payload after it; the scanner refuses a package
 * for another PID. Commands (FRS framing of DeviceFRS):
 * <pre>
 * SOFTWARE_UPDATE_START     + size (4 bytes) + CRC-32 (4 bytes)      -> ACK
 * SOFTWARE_UPDATE_SEND_DATA + offset (4 bytes) + up to 1024 bytes    -> ACK
 * SOFTWARE_UPDATE_STATUS                                             -> state, percent; state 0 installing,
 *                                      1 installed (the scanner restarts), 2 not for this scanner, 3 damaged
 * </pre>
 */
public class UpgradeFirmwareSWU {

    private DeviceFRS device;
    private final File file;

    public UpgradeFirmwareSWU(DeviceId devId, File file) {
        this.file = file;
        device = (DeviceFRS) devId.getDevice();
        if (device == null) {
            device = new DeviceFRS();
            device.setId(devId);
        }
    }

    public boolean upgrade(ProgressMonitorInterface monitor, JDialog mainDialog) throws Exception {
        byte[] swu = Files.readAllBytes(file.toPath());
        CRC32 crc = new CRC32();
        crc.update(swu);
        send(ByteBuffer.allocate(11).put(DeviceFRS.SOFTWARE_UPDATE_START).putInt(swu.length).putInt((int) crc.getValue()));
        for (int off = 0; off < swu.length; off += 1024) {
            int n = Math.min(1024, swu.length - off);
            send(ByteBuffer.allocate(7 + n).put(DeviceFRS.SOFTWARE_UPDATE_SEND_DATA).putInt(off).put(swu, off, n));
            int percent = (off + n) * 90 / swu.length;
            monitor.setCurrent(MessageFormat.format(LRes.getString("FIRMWARE_UPDATE_PERCENT_COMPLETE"), percent), percent);
        }
        monitor.setCurrent(LRes.getString("FIRMWARE_UPDATE_SWU_INSTALLING"), 95);
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 120000) {
            byte[] r = device.sendReceive(DeviceFRS.SOFTWARE_UPDATE_STATUS);
            if (r != null && r.length == 2 && r[0] != 0) {
                if (r[0] == 1) {
                    monitor.setCurrent(LRes.getString("FIRMWARE_UPDATE_SWU_INSTALLED"), 100);
                    return true;
                }
                throw new SmartException(LRes.getString(r[0] == 2 ? "FIRMWARE_UPDATE_SWU_INCOMPATIBLE" : "FIRMWARE_UPDATE_SWU_DAMAGED"));
            }
            Thread.sleep(500);
        }
        throw new SmartException(LRes.getString("FIRMWARE_UPDATE_SWU_TIMEOUT"));
    }

    private void send(ByteBuffer cmd) throws Exception {
        if (!Arrays.equals(device.sendReceive(cmd.array()), DeviceFRS.ACK)) {
            throw new SmartException(LRes.getString("FIRMWARE_UPDATE_SWU_REFUSED"));
        }
    }
}
