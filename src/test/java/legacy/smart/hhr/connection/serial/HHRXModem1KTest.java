/*
 * Connects a sending and a receiving HHRXModem1K through two pipes and checks that a 2500-byte
 * payload arrives intact although one block is corrupted on the way. The sender's line is wrapped
 * to flip a single byte once, and the receiver's answer stream is wrapped to count NAK bytes. The
 * receiver runs on another thread through supplyAsync, because each side blocks reading what the
 * other writes. The sender writes, flushes and closes, then the received bytes are awaited. The
 * progress monitor keeps the last block number the sender reports.
 */
package legacy.smart.hhr.connection.serial;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import legacy.smart.util.ProgressMonitorInterface;

/** An XModem-1K transfer whose second block is corrupted once on the way and sent again. */
class HHRXModem1KTest {

    @Test
    void corruptedBlockIsResent() throws Exception {
        // 8192-byte pipe buffers are larger than one 1029-byte block.
        PipedInputStream toReceiver = new PipedInputStream(8192), toSender = new PipedInputStream(8192);
        OutputStream senderOut = new PipedOutputStream(toReceiver), receiverOut = new PipedOutputStream(toSender);
        AtomicInteger naks = new AtomicInteger();
        OutputStream line = new FilterOutputStream(senderOut) {
            // n counts every byte sent on the line, resent bytes included. The flip therefore hits
            // only the first pass of byte index 1129, which is 1029 + 100.
            int n;

            @Override
            public void write(int b) throws IOException {
                // byte 100 of block 2 (a block is 1029 bytes) is flipped the first time it passes
                super.write(n++ == 1029 + 100 ? b ^ 0x55 : b);
            }
        };
        OutputStream answers = new FilterOutputStream(receiverOut) {
            @Override
            public void write(int b) throws IOException {
                // Every NAK the receiver sends back passes through here, so naks counts the
                // refused blocks.
                if (b == HHRXModem1K.NAK) {
                    naks.incrementAndGet();
                }
                super.write(b);
            }
        };
        CompletableFuture<byte[]> got = CompletableFuture.supplyAsync(() -> {
            try {
                return new HHRXModem1K(toReceiver, answers).receive();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // A seed of 7 gives the same payload on every run. 2500 bytes need three 1024-byte blocks:
        // 1024 + 1024 + 452.
        byte[] data = new byte[2500];
        new Random(7).nextBytes(data);
        AtomicInteger acked = new AtomicInteger();
        HHRXModem1K xm = new HHRXModem1K(toSender, line);
        xm.open();
        // The block size is set before any data is written.
        xm.setProperty("BLOCKSIZE", "1024");
        xm.setMonitor(new ProgressMonitorInterface() {
            public void setCurrent(String s, int block) {
                acked.set(block);
            }

            public void setCurrent(String s) {
            }

            public boolean isStopped() {
                return false;
            }

            public boolean isConsole() {
                return true;
            }
        });
        xm.getOutputStream().write(data);
        xm.getOutputStream().flush();
        xm.close();
        byte[] r = got.get(20, TimeUnit.SECONDS);
        // The last block is padded to full size, 3 × 1024 = 3072. Only the first 2500 bytes are
        // compared with the payload, and the final byte must be the SUB fill.
        assertEquals(3072, r.length, "3 blocks of 1024");
        assertArrayEquals(data, Arrays.copyOf(r, data.length));
        assertEquals(HHRXModem1K.SUB, r[r.length - 1]);
        // Exactly one NAK: the flipped byte caused one refusal, and the resent copy passed
        // unchanged.
        assertEquals(1, naks.get(), "the corrupted block was refused once");
        assertEquals(3, acked.get());
    }
}
