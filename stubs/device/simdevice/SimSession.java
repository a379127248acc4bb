/*
 * Part of the simulated scanner (stands in for a real barcode scanner): one client connection and
 * the reply helpers (museo lines, FRS frames), all written under synchronized (out).
 */
package simdevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.belnozo.model.device.DeviceFRS;

import legacy.smart.hhr.connection.HHRProtocol;

public class SimSession {
    private static final ThreadLocal<SimSession> CURRENT = new ThreadLocal<>();
    public final SimState state;
    public final InputStream in;
    public final OutputStream out;
    final Socket socket;

    SimSession(SimState state, Socket socket) throws IOException {
        this.state = state;
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    /** The session whose message is being handled on this thread. */
    public static SimSession current() {
        return CURRENT.get();
    }

    void run() {
        CURRENT.set(this);
        try {
            if (HHRProtocol.TYPE_FRS.equals(state.type)) {
                new FrsPersonality(state, this).run();
            } else {
                new HhsPersonality(state, this).run();
            }
        } catch (IOException e) {
            // client gone
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** A museo line: text + CR. */
    public static void line(OutputStream out, String text) throws IOException {
        write(out, (text + HHRProtocol.CR).getBytes(StandardCharsets.ISO_8859_1));
    }

    public static void write(OutputStream out, byte[] b) throws IOException {
        synchronized (out) {
            out.write(b);
            out.flush();
        }
    }

    /** An FRS data reply: 02 LL data CS, or 82 LLLLLLLL data CS when longer than 254 bytes. */
    public static byte[] frame(byte[] data) {
        boolean small = data.length + 1 <= 255;
        ByteBuffer b = ByteBuffer.allocate(data.length + (small ? 3 : 6));
        if (small) {
            b.put(DeviceFRS.HEADER_READ).put((byte) (data.length + 1));
        } else {
            b.put(DeviceFRS.EXTENDED_HEADER_READ).putInt(data.length + 1);
        }
        b.put(data).put((byte) 0);
        byte[] f = b.array();
        int sum = 0;
        for (byte x : f) {
            sum += x;
        }
        f[f.length - 1] = (byte) -sum;
        return f;
    }

    public static void frsReply(OutputStream out, byte[] data) throws IOException {
        write(out, frame(data));
    }

    /** A single-byte FRS reply (ACK 06, NAK 15, BEL 07, CAN 18). */
    public static void frsByte(OutputStream out, int b) throws IOException {
        write(out, new byte[] {(byte) b});
    }
}
