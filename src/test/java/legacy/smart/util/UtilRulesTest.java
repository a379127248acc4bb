/*
 * Pins down small utility behaviours that other code relies on. These are LOS turning stream
 * writes into log events per completed line, hex parsing and printing, splitting with trimming,
 * file extensions, resource lookups and printable forms of control characters. The LOS test wires
 * a logger, an appender and a PrintStream into a loop and checks that nothing is logged twice.
 */
package legacy.smart.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

class UtilRulesTest {

    @Test
    void losLogsEachCompletedLineOnceAndDropsWhatTheLoggerWritesBack() {
        Logger cat = Logger.getLogger("test.los");
        // With additivity off, events do not reach the root logger's appenders, so only the
        // appender added here sees them.
        cat.setAdditivity(false);
        List<String> events = new ArrayList<>();
        LOS los = new LOS(cat, Level.ERROR);
        // Autoflush hands each print straight on to LOS.
        PrintStream out = new PrintStream(los, true);
        // The appender prints back into the same stream from inside append. The events list shows
        // that LOS drops that echo rather than logging it again.
        cat.addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                events.add(e.getLevel() + " " + e.getRenderedMessage());
                out.println("echo from the appender"); // as when System.out is the LOS: must not loop
            }
            public void close() { }
            public boolean requiresLayout() { return false; }
        });
        // Both \r\n and \n end a line, and the blank line is not logged. thi and rd form a pending
        // line with no line end, so only first and second are logged at this point.
        out.print("first\r\nsecond\n\nthi");
        out.print("rd");
        assertEquals(List.of("ERROR first", "ERROR second"), events);
        // Closing emits the pending partial line, third, as a final event.
        out.close();
        assertEquals(List.of("ERROR first", "ERROR second", "ERROR third"), events);
    }

    @Test
    void hexRoundTripAsTheDeviceCodeUsesIt() {
        // Parsing accepts mixed case and skips the space. Output is upper case with no separators,
        // and null gives the empty string.
        byte[] b = SmartUtil.hexStringToByteArray("0aFF 10");
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF, 0x10}, b);
        assertEquals("0AFF10", HexUtil.toHexString(b));
        assertEquals("", HexUtil.toHexString(null));
        // An odd digit count (3) or a non-hex character throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SmartUtil.hexStringToByteArray("ABC"));
        assertThrows(IllegalArgumentException.class, () -> SmartUtil.hexStringToByteArray("0G"));
    }

    @Test
    void splitAndTrimKeepsEmptyFields() {
        // Fields are trimmed, and the empty field between the two colons is kept, giving four
        // parts.
        assertArrayEquals(new String[] {"ETHERNET", "127.0.0.1", "", "51236"},
                SmartUtil.splitAndTrim("ETHERNET: 127.0.0.1 ::51236", ":"));
    }

    @Test
    void extensionIsLowerCaseWithoutDot() {
        // APP.S37 gives s37, and a name without a dot gives the empty string.
        assertEquals("s37", FileUtil.getExtension(new File("/fw/APP.S37")));
        assertEquals("", FileUtil.getExtension(new File("/fw/readme")));
    }

    @Test
    void missingStringGivesTheKeyAndControlCharactersArePrintable() {
        // An unknown key comes back as the key itself rather than null.
        assertEquals("NO_SUCH_KEY_HERE", LRes.getString("NO_SUCH_KEY_HERE"));
        assertEquals("Stop", LRes.getString("MONITOR_STOP"));
        // CR and LF become <CR> and <LF>. With get(true), U+0080 becomes <x80>.
        assertEquals("A<CR><LF>", CharsUtil.get(false).getPrintableString("A\r\n"));
        assertEquals("<x80>", CharsUtil.get(true).getPrintableString("\u0080"));
    }
}
