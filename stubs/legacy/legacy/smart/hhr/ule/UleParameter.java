/*
 * Stand-in for the maker's legacy.smart.hhr.ule.UleParameter: a ULE script as the write commands
 * of configuration item 7FF8, "$U" + hex(offset u32, script length u32, chunk) with FF after the
 * last chunk (HHRProtocol, FRS: 00 11 7F F8 reads back offset 0, length, script).
 */
package legacy.smart.hhr.ule;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class UleParameter {
    public static final int CHUNK = 200;

    public static List<String> getUleCmdList(String uleScript) {
        List<String> cmds = new ArrayList<>();
        byte[] s = (uleScript == null ? "" : uleScript).getBytes(StandardCharsets.ISO_8859_1);
        int off = 0;
        do {
            int n = Math.min(CHUNK, s.length - off);
            ByteBuffer b = ByteBuffer.allocate(8 + n + (off + n == s.length ? 1 : 0));
            b.putInt(off).putInt(s.length).put(s, off, n);
            if (off + n == s.length) {
                b.put((byte) 0xFF);
            }
            StringBuilder sb = new StringBuilder("$U");
            for (byte x : b.array()) {
                sb.append(String.format("%02X", x));
            }
            cmds.add(sb.toString());
            off += n;
        } while (off < s.length);
        return cmds;
    }
}
