/*
 * Part of the simulated scanner (stands in for a real barcode scanner): the one place where the
 * handlers of firmware, images, audio and statistics (the faces) join it, one line per face in
 * the method it needs; a face answers by writing to out under synchronized (out) (SimSession has
 * helpers) and returns true, or returns false to leave the message to the core.
 * SimSession.current() gives the client (its in/out) for a face that must take over the stream.
 */
package simdevice;

import java.io.IOException;
import java.io.OutputStream;

final class Faces {
    private Faces() {
    }

    /** Once per scanner, after its state is made; args are the scanner's arguments. */
    static void init(SimState s, String[] args) throws IOException {
        FirmwareFace.init(s, args);
        ImageFace.init(s, args);
    }

    /** A text line of an HHS device (museo command, ':' boot frame, ...), without its CR. */
    static boolean line(SimState s, String line, OutputStream out) throws IOException {
        if (FirmwareFace.line(s, line, out)) return true;
        if (JingleFace.line(s, line, out)) return true;
        if (ImageFace.line(s, line, out)) return true;
        return false;
    }

    /** An FRS command (the cmd bytes, unframed). */
    static boolean frs(SimState s, byte[] cmd, OutputStream out) throws IOException {
        if (FirmwareFace.frs(s, cmd, out)) return true;
        if (StatisticsFace.frs(s, cmd, out)) return true;
        if (ImageFace.frs(s, cmd, out)) return true;
        return false;
    }
}
