/*
 * Walks a DeviceMuseo session on the simulated HHS scanner. The device is found by a TCP search,
 * obtained through a DeviceManager, and driven with museo commands. Item writes with $C are
 * refused before enterConfig. Those committed with $As survive leaving and re-entering config,
 * while later ones are lost, and $HA00 restores master defaults. Finally the manager's
 * registration in DeviceManagerList is checked and removed.
 */
package legacy.smart.hhr.device;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import legacy.smart.hhr.connection.Connection;
import simdevice.SimScanner;

/** The museo commands of DeviceMuseo against the simulated HHS scanner: service mode, items, commit, restart. */
class DeviceMuseoTest {

    @Test
    void itemsNeedServiceModeAndOnlyCommittedOnesSurviveARestart() throws Exception {
        SimScanner hhs = new SimScanner(new String[] {"hhs", "--port", "0"});
        DeviceId id = (DeviceId) Connection.searchDevice("ETHERNET:127.0.0.1:" + hhs.getPort()).get(0);
        DeviceManager dm = new DeviceManager(id);
        DeviceMuseo d = dm.getDevice();
        try {
            assertTrue(dm.isMuseo());
            // $% is the reply for a refused command.
            assertEquals("$%", d.sendReceive("$C010003"), "refused outside service mode");
            d.enterConfig();
            assertTrue(d.isServiceMode());
            assertEquals("$>5A02", d.sendReceive("$yD"));
            // The $a reply is a comma list. Wrapping it in commas lets contains match a whole
            // entry such as ,010002, and never part of another entry.
            assertTrue(("," + d.sendComamnd("$a") + ",").contains(",010002,"), "master default of the repository file");
            d.sendComamnd("$C010003");
            d.sendComamnd("$As");
            d.sendComamnd("$C020000");
            // Item 7E is unknown to the simulator, so the command throws.
            assertThrows(Exception.class, () -> d.sendComamnd("$C7E0001"), "unknown item");
            d.exitConfig();
            assertFalse(d.isServiceMode());
            d.enterConfig();
            String all = "," + d.sendComamnd("$a") + ",";
            // 010003 was committed and is kept. 020000 was set after the commit and is gone, and
            // item 02 reads 020001 instead.
            assertTrue(all.contains(",010003,") && all.contains(",020001,"), "committed kept, uncommitted lost: " + all);
            d.sendComamnd("$HA00");
            assertTrue(("," + d.sendComamnd("$a") + ",").contains(",010002,"), "erased to master defaults");
            d.exitConfigLight();
            // The manager built above is registered in the shared list under this id; removing it
            // leaves no entry.
            assertSame(dm, DeviceManagerList.get().getDeviceManager(id));
            DeviceManagerList.get().removeDeviceManger(dm);
            assertNull(DeviceManagerList.get().getDeviceManager(id));
        } finally {
            hhs.close();
        }
    }
}
