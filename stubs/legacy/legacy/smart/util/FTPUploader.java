// Stand-in for the maker's legacy.smart.util.FTPUploader: uploads files to a scanner's FTP face with the served
// commons-net FTP client (port from the setting portFTP, default 21; a ":port" after the host is the device's own).
package legacy.smart.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPUploader {

    private final FTPClient ftp = new FTPClient();

    public FTPUploader(String host, String user, String password) throws IOException {
        ftp.connect(host.split(":")[0], Integer.parseInt(ARes.getString("portFTP", String.valueOf(FTP.DEFAULT_PORT)))); // host may carry the device's port
        if (!ftp.login(user, password)) {
            ftp.disconnect();
            throw new IOException("FTP login refused by " + host + ": " + ftp.getReplyString());
        }
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        ftp.enterLocalPassiveMode();
    }

    /** Stores file as remoteName in remoteDir ("" = the login folder). */
    public void uploadFile(File file, String remoteName, String remoteDir) throws IOException {
        String path = remoteDir.isEmpty() ? remoteName : remoteDir + "/" + remoteName;
        try (InputStream in = new FileInputStream(file)) {
            if (!ftp.storeFile(path, in)) {
                throw new IOException("FTP upload of " + remoteName + " failed: " + ftp.getReplyString());
            }
        }
    }

    public void disconnect() throws IOException {
        try {
            ftp.logout();
        } finally {
            ftp.disconnect();
        }
    }
}
