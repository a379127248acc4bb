// Stand-in for the maker's legacy.smart.hhr.upfirmware.FirmwarePage: one labelled block of a DFW file.
package legacy.smart.hhr.upfirmware;

import java.io.ByteArrayOutputStream;

public class FirmwarePage {

    public boolean checkPID = true;
    /** Chosen for a 1D-1.1 transfer; set by the caller before the download. */
    public boolean isSelected = false;

    private final String labelBlock;
    private final String pid;
    private final String developerOnly;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    FirmwarePage(String labelBlock, String pid, String developerOnly) {
        this.labelBlock = labelBlock;
        this.pid = pid;
        this.developerOnly = developerOnly;
    }

    void append(byte[] b) {
        data.writeBytes(b);
    }

    public byte[] getData() {
        return data.toByteArray();
    }

    int getNumBlock() {
        return (data.size() + FirmwareData.BLOCK_SIZE - 1) / FirmwareData.BLOCK_SIZE;
    }

    public String getLabelBlock() {
        return labelBlock;
    }

    public String getPid() {
        return pid;
    }

    public String getDeveloper_only() {
        return developerOnly;
    }
}
