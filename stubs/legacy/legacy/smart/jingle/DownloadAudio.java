// Stands in for the maker's shared library (legacy.smart): the download of one jingle (WAV file) to the device.
package legacy.smart.jingle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.HHRProtocol;

/** Sends one WAV file to the device with {@link JingleProtocol}, one step per call of {@link #go()}. */
public class DownloadAudio {

    /** What the last step did. */
    public String faseMessage = "";
    /** Why the last step failed. */
    public String errorMessage = "";

    private final JingleProtocol jp;
    private final Connection connection;
    private final String wavName;
    private final File file;
    private boolean download;
    private String sapName;
    private int counter;
    private byte[] data;
    private int sent;

    public DownloadAudio(JingleProtocol jp, Connection connection, String wavName, File file) {
        this.jp = jp;
        this.connection = connection;
        this.wavName = wavName;
        this.file = file;
    }

    /** False only checks the file and sends nothing. */
    public void setDownload(boolean download) {
        this.download = download;
    }

    /** Name and entry number of the jingle on the device. */
    public void setAme(String sapName, int counter) {
        this.sapName = sapName;
        this.counter = counter;
    }

    /**
     * One step: the first reads and checks the file and opens the entry, each next one sends a block, the last one
     * ends the entry. Returns the percent done, 100 when the jingle is stored, -1 on an error.
     */
    public int go() {
        try {
            if (data == null) {
                faseMessage = "read " + wavName;
                data = Files.readAllBytes(file.toPath());
                if (data.length < 12 || !new String(data, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                        || !new String(data, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) {
                    errorMessage = "not a WAV file: " + file;
                    return -1;
                }
                if (!download) {
                    return 100;
                }
                faseMessage = wavName + " -> " + sapName;
                return send(jp.open(sapName, counter, data.length)) ? 0 : -1;
            }
            if (sent < data.length) {
                int n = Math.min(JingleProtocol.BLOCK, data.length - sent);
                if (!send(jp.data(data, sent, n))) {
                    return -1;
                }
                sent += n;
                faseMessage = wavName + " -> " + sapName + ": " + (sent * 100L / data.length) + "%";
                return (int) (sent * 99L / data.length);
            }
            faseMessage = wavName + " -> " + sapName + ": stored";
            return send(jp.finish(data)) ? 100 : -1;
        } catch (Exception x) {
            errorMessage = x.toString();
            return -1;
        }
    }

    private boolean send(String cmd) throws Exception {
        String response = connection.sendReceive(cmd);
        if (response != null && response.startsWith(HHRProtocol.OK)) {
            return true;
        }
        errorMessage = cmd.substring(0, 3) + " answered " + response;
        return false;
    }
}
