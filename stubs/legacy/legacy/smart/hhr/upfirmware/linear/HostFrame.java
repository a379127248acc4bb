// Stand-in for the maker's legacy.smart.hhr.upfirmware.linear.HostFrame: frames the host sends to the
// scanner's boot loader.
package legacy.smart.hhr.upfirmware.linear;

import java.nio.charset.StandardCharsets;

import legacy.smart.hhr.connection.Connection;

/**
 * Boot-loader protocol (linear 1D-1.0 / 1D-1.1 downloads and the 2D boot menu): every frame is one ASCII
 * line, ':' + command + CR. Host frames:
 * <pre>
 * :E                 echo; the boot loader answers :I&lt;pid&gt; (a scanner answers it in any state,
 *                    as one the user has just reset)
 * :A  / :C           start the application / start it with the configuration deleted; answer :K
 * :J&lt;v&gt;,&lt;pid&gt;        join; v = 1 with version control; pid = the image's PID, 0 = not checked; :K or :NP
 * :P&lt;label&gt;,&lt;pid&gt;    start a page (app, boot, ethimage, ethbackup or a 1D-1.1 label); :K or :NP
 * :D&lt;offset 8 hex&gt;&lt;data hex&gt;&lt;sum 2 hex&gt;   data of the current page, at most 256 bytes; :K or :NS
 * :Z                 end; the scanner writes its flash and answers :F (done) or :R (refused)
 * :U                 2D boot menu: receive the image by XModem-1K (the scanner then sends 'C')
 * </pre>
 * The sum is the byte sum of the data modulo 256. The first line of an "app" image is its release.
 */
public class HostFrame {

    public static final byte[] ECHO_B = frame("E");
    public static final byte[] START_APP_B = frame("A");
    public static final byte[] START_APP_AND_DELETE_B = frame("C");

    private final Connection connection;

    public HostFrame(Connection connection) {
        this.connection = connection;
    }

    public void send(byte[] frame) throws Exception {
        connection.sendBytes(frame);
    }

    static byte[] frame(String command) {
        return (":" + command + "\r").getBytes(StandardCharsets.US_ASCII);
    }
}
