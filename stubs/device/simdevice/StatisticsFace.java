/*
 * Part of the simulated scanner (stands in for a real barcode scanner): the FRS statistics commands
 * the terminal page sends, answered from SimState.stats.
 * 01 31 00 -> count u16; 01 31 01 <index u16> -> code u16, id u16, value u32 (NAK past the end);
 * 00 24 (erase events and statistics) -> ACK, every count back to 0.
 * Code and id are those of resource/statisticProperties.json.
 */
package simdevice;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class StatisticsFace {
    /** code, id, SimState stat name. */
    private static final Object[][] STATS = {
        {0x0001, 0x0001, "commands"}, {0x0001, 0x0002, "identifications"},
        {0x0002, 0x0001, "configWrites"}, {0x0003, 0x0001, "resets"}};

    private StatisticsFace() {
    }

    static boolean frs(SimState s, byte[] c, OutputStream out) throws IOException {
        if (c.length == 2 && c[0] == 0x00 && c[1] == 0x24) {
            s.stats.clear();
            SimSession.frsByte(out, FrsPersonality.ACK);
            return true;
        }
        if (c.length < 3 || c[0] != 0x01 || c[1] != 0x31) {
            return false;
        }
        int index = (c.length == 5) ? ByteBuffer.wrap(c, 3, 2).getShort() & 0xFFFF : -1;
        if (c[2] == 0x00 && c.length == 3) {
            SimSession.frsReply(out, ByteBuffer.allocate(2).putShort((short) STATS.length).array());
        } else if (c[2] == 0x01 && index >= 0 && index < STATS.length) {
            Object[] st = STATS[index];
            SimSession.frsReply(out, ByteBuffer.allocate(8).putShort((short) (int) st[0]).putShort((short) (int) st[1])
                    .putInt(s.stats.getOrDefault(st[2], 0)).array());
        } else {
            SimSession.frsByte(out, FrsPersonality.NAK);
        }
        return true;
    }
}
