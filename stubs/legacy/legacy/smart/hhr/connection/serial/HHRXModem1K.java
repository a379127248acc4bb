/*
 * Stand-in for the maker's legacy.smart.hhr.connection.serial.HHRXModem1K: XModem-1K over a pair
 * of streams. Sender: bytes written to getOutputStream() go out as STX blocks of BLOCKSIZE bytes
 * (1024, or 128 with SOH), CRC-16 when the receiver asks with 'C', else the 8-bit sum; a NAKed
 * block is sent again (10 tries); close() pads the last block with 0x1A and ends with EOT.
 * Receiver (the simulated scanner's end): receive().
 */
package legacy.smart.hhr.connection.serial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import legacy.smart.util.ProgressMonitorInterface;

public class HHRXModem1K {
    public static final int SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18, SUB = 0x1A, C = 'C';
    private static final int RETRIES = 10;
    private final InputStream in;
    private final OutputStream out;
    private int blockSize = 1024;
    private ProgressMonitorInterface monitor;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int blockNo;
    private Boolean crc;
    public long timeout = 10000, startTimeout = 60000;

    public HHRXModem1K(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public void open() {
        blockNo = 1;
        crc = null;
        pending.reset();
    }

    public void setProperty(String key, String value) {
        if ("BLOCKSIZE".equalsIgnoreCase(key)) {
            blockSize = Integer.parseInt(value.trim()) == 128 ? 128 : 1024;
        }
    }

    public void setMonitor(ProgressMonitorInterface monitor) {
        this.monitor = monitor;
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                pending.write(b, off, len);
                while (pending.size() >= blockSize) {
                    byte[] all = pending.toByteArray();
                    sendBlock(Arrays.copyOf(all, blockSize));
                    pending.reset();
                    pending.write(all, blockSize, all.length - blockSize);
                }
            }
        };
    }

    /** Sends what is left (padded) and ends the transfer with EOT. */
    public void close() throws IOException {
        if (pending.size() > 0) {
            byte[] last = Arrays.copyOf(pending.toByteArray(), blockSize);
            Arrays.fill(last, pending.size(), blockSize, (byte) SUB);
            pending.reset();
            sendBlock(last);
        }
        for (int i = 0; i < RETRIES; i++) {
            out.write(EOT);
            out.flush();
            if (read(timeout) == ACK) {
                return;
            }
        }
        throw new IOException("XModem: EOT not acknowledged");
    }

    private void sendBlock(byte[] data) throws IOException {
        if (crc == null) {
            long end = System.currentTimeMillis() + startTimeout;
            while (crc == null) {
                int c = read(Math.max(1, end - System.currentTimeMillis()));
                if (c == C || c == NAK) {
                    crc = c == C;
                } else if (c < 0 || c == CAN) {
                    throw new IOException("XModem: receiver did not start");
                }
            }
        }
        byte[] frame = frame(blockNo, data, crc);
        for (int i = 0; i < RETRIES; i++) {
            out.write(frame);
            out.flush();
            int r = read(timeout);
            if (r == ACK) {
                if (monitor != null) {
                    monitor.setCurrent("XModem block", blockNo);
                }
                blockNo++;
                return;
            }
            if (r == CAN) {
                throw new IOException("XModem: cancelled by the receiver");
            }
        }
        throw new IOException("XModem: block " + blockNo + " not acknowledged");
    }

    static byte[] frame(int no, byte[] data, boolean crc) {
        byte[] f = new byte[3 + data.length + (crc ? 2 : 1)];
        f[0] = (byte) (data.length == 1024 ? STX : SOH);
        f[1] = (byte) no;
        f[2] = (byte) ~no;
        System.arraycopy(data, 0, f, 3, data.length);
        if (crc) {
            int c = crc16(data, data.length);
            f[f.length - 2] = (byte) (c >> 8);
            f[f.length - 1] = (byte) c;
        } else {
            f[f.length - 1] = sum(data);
        }
        return f;
    }

    public static int crc16(byte[] d, int n) {
        int crc = 0;
        for (int i = 0; i < n; i++) {
            crc ^= (d[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static byte sum(byte[] d) {
        int s = 0;
        for (byte b : d) {
            s += b & 0xFF;
        }
        return (byte) s;
    }

    /** One byte within ms, or -1. */
    private int read(long ms) throws IOException {
        long end = System.currentTimeMillis() + ms;
        while (in.available() <= 0) {
            if (System.currentTimeMillis() >= end) {
                return -1;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return in.read();
    }

    private boolean readFully(byte[] b, long ms) throws IOException {
        for (int i = 0; i < b.length; i++) {
            int c = read(ms);
            if (c < 0) {
                return false;
            }
            b[i] = (byte) c;
        }
        return true;
    }

    /** Receiver: asks with 'C', takes the blocks (NAK for a bad one), returns the data at EOT
     *  (the last block keeps its 0x1A padding). */
    public byte[] receive() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int expected = 1, errors = 0;
        long end = System.currentTimeMillis() + startTimeout;
        int h = -1;
        while (h < 0) {
            out.write(C);
            out.flush();
            h = read(3000);
            if (h < 0 && System.currentTimeMillis() > end) {
                throw new IOException("XModem: no sender");
            }
        }
        while (true) {
            if (h == EOT) {
                out.write(ACK);
                out.flush();
                return data.toByteArray();
            }
            if (h == CAN) {
                throw new IOException("XModem: cancelled by the sender");
            }
            boolean ok = false;
            byte[] head = new byte[2];
            byte[] body = new byte[(h == STX ? 1024 : 128) + 2];
            if ((h == STX || h == SOH) && readFully(head, timeout) && readFully(body, timeout)) {
                int no = head[0] & 0xFF;
                int n = body.length - 2;
                int c = ((body[n] & 0xFF) << 8) | (body[n + 1] & 0xFF);
                if (no == (~head[1] & 0xFF) && c == crc16(body, n)) {
                    ok = true;
                    if (no == (expected & 0xFF)) {
                        data.write(body, 0, n);
                        expected++;
                    }
                }
            }
            if (!ok) {
                while (read(50) >= 0) {
                    // purge the rest of the bad block
                }
                if (++errors > RETRIES) {
                    out.write(CAN);
                    out.flush();
                    throw new IOException("XModem: too many bad blocks");
                }
            }
            out.write(ok ? ACK : NAK);
            out.flush();
            h = read(timeout);
            if (h < 0) {
                throw new IOException("XModem: sender went quiet");
            }
        }
    }
}
