/*
 * Exercises DeviceFRS against SimScanner running as an FRS scanner on a loopback port. start()
 * finds the device through Connection.searchDeviceFRS and takes its DeviceFRS from a
 * DeviceManager, so the object is built as in normal use. All tests share that one connection,
 * which stop() closes. The tests cover frame building and check-digit refusal, item writes and
 * reads, the tag stream of the full configuration, a ULE script sent in chunks, and what survives
 * a reset. The last test uses a socket that never answers.
 */
package com.belnozo.model.device;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.util.SmartUtil;
import simdevice.SimScanner;

/** DeviceFRS, as the library creates it, against the simulated FRS scanner. */
class DeviceFRSTest {
    static SimScanner frs;
    static DeviceFRS d;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the simulator take a free port, which getPort reports.
        frs = new SimScanner(new String[] {"frs", "--port", "0"});
        // The first search result is taken as the simulator, the only device on that address.
        List ids = Connection.searchDeviceFRS("ETHERNET:127.0.0.1:" + frs.getPort());
        d = (DeviceFRS) new DeviceManager((DeviceId) ids.get(0)).getDevice();
    }

    @AfterAll
    static void stop() {
        d.getConnection().close();
        frs.close();
    }

    /**
     * Turns a hex string into the bytes it spells.
     */
    static byte[] b(String hex) {
        return SmartUtil.hexStringToByteArray(hex);
    }

    @Test
    void frameAndCheckDigit() throws Exception {
        // The complete frame built for RESET_SCANNER must equal these eight bytes exactly.
        assertArrayEquals(b("81000000 03001A62".replace(" ", "")), DeviceFRS.createFullMessageFromCmd(DeviceFRS.RESET_SCANNER));
        byte[] bad = DeviceFRS.createFullMessageFromCmd(DeviceFRS.READ_MODEL);
        // Bumping the last byte breaks the check digit. sendDirect sends the frame unchanged, and
        // the simulator answers NAK.
        bad[bad.length - 1]++;
        assertArrayEquals(DeviceFRS.NAK, d.sendDirect(bad), "a wrong check digit is refused");
        // A normal read still works after the refused frame.
        assertEquals("SIM FR200", d.getModel());
    }

    @Test
    void writtenItemReadBackAndInTheConfigurationTags() throws Exception {
        // A write is the command, a 2-byte item code and the value. Reading back the same code
        // returns only the value.
        assertArrayEquals(DeviceFRS.ACK, d.sendReceive(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, b("010003"))));
        assertArrayEquals(b("03"), d.sendReceive(ArrayUtils.addAll(DeviceFRS.READ_CONFIGURATION_ITEM, b("0100"))));
        // Item code 7E00 does not exist, so the reply is not a success.
        assertFalse(DeviceFRS.commandSuccess(d.sendReceive(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, b("7E0001")))), "unknown item");
        assertEquals("Service Port Change", d.getConfigurationMarker());

        // Tags are pulled until the buffer is empty. Each tag gives an item code and its value as
        // hex.
        ByteBuffer all = d.readAllConfigFromDevice();
        Map<String, String> tags = new HashMap<>();
        while (all.remaining() > 0) {
            AbstractMap.SimpleEntry<String, String> t = d.getNextTagFromBuffer(all);
            tags.put(t.getKey(), t.getValue());
        }
        assertEquals("03", tags.get("0100"));
        assertEquals("0002", tags.get("0001"), "2-byte value item");
        assertEquals("53494D434F4E46494731", tags.get("0060"));
        // Eight items remain once the ULE script is left out of the tag stream.
        assertEquals(8, tags.size(), "every item of the product configuration but the ULE script");
        assertEquals("SECURE", d.conf.getParameterByCode("0400").getProtection(), "conf filled from the repository");
        // Entry 1 of the imager list is expected to hold 01.
        assertEquals("01", d.conf.imagerList.get(1).value);
    }

    @Test
    void uleScriptInChunksAndRestartKeepsOnlyCopiedItems() throws Exception {
        // Twenty repeated lines make the script long enough that getUleCmdList splits it into
        // several commands.
        String script = "$C0100" + "01\n" + "IF LABEL THEN SEND \"x\"\n".repeat(20);
        List<String> cmds = UleParameter.getUleCmdList(script);
        assertTrue(cmds.size() > 1);
        for (String c : cmds) {
            // Each command's first two characters are dropped, and the rest is decoded as hex and
            // sent after the script's item code.
            byte[] cmd = ArrayUtils.addAll(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, DeviceFRS.CA_LABEL_EDIT_SCRIPT), b(c.substring(2)));
            assertArrayEquals(DeviceFRS.ACK, d.sendReceive(cmd));
        }
        byte[] r = d.sendReceive(ArrayUtils.addAll(DeviceFRS.READ_CONFIGURATION_ITEM, DeviceFRS.CA_LABEL_EDIT_SCRIPT));
        // ISO-8859-1 maps each byte to one character, so skipping eight characters skips the first
        // eight reply bytes before the script text.
        assertEquals(script, new String(r, "ISO-8859-1").substring(8));

        // Item 0200 is set to 00 and copied to the user configuration. Then 0201 is set to 00
        // without a copy.
        d.sendReceive(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, b("020000")));
        d.sendReceive(DeviceFRS.COPY_CURRENTCONFIGURATION_TO_USERCONFIGURATION);
        d.sendReceive(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, b("020100")));
        d.resetScanner();
        assertArrayEquals(b("00"), d.sendReceive(ArrayUtils.addAll(DeviceFRS.READ_CONFIGURATION_ITEM, b("0200"))));
        // After the reset, 0200 keeps 00 from the user copy, while 0201 returns to 01.
        assertArrayEquals(b("01"), d.sendReceive(ArrayUtils.addAll(DeviceFRS.READ_CONFIGURATION_ITEM, b("0201"))), "not copied: lost at restart");
    }

    @Test
    void readsOfASilentDeviceFailWithAMessage() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // Built from a descriptor string, because a device that never answers could not be
            // found by searching.
            DeviceId id = new DeviceId("NAME=SIM FR200;MODEL=SIMFR200;REL=201000007;PID=0x5A01;SN=1;UID=1;TYPE=FRS");
            id.setConnectionLine("ETHERNET:127.0.0.1:" + silent.getLocalPort());
            DeviceFRS dev = (DeviceFRS) id.getDevice();
            // Both reads must fail with a checked exception. A RuntimeException would show an
            // unhandled failure instead of a reported one.
            for (Executable read : List.<Executable>of(dev::readAllConfigFromDevice, () -> dev.readULEFromDevice(null, null))) {
                Exception e = assertThrows(Exception.class, read);
                assertFalse(e instanceof RuntimeException, e.toString());
            }
            dev.getConnection().close();
        }
    }
}
