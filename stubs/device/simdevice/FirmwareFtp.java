/*
 * Part of the simulated scanner (stands in for a real barcode scanner): its FTP face for the remote firmware
 * upgrade, served by Apache FtpServer on 127.0.0.1 (user and password from the settings usernameFTP and
 * passwordFTP). The host uploads the Ethernet images and then the S37 file; the scanner checks the S37
 * (records, and the pid of its S0 header), installs its release and tells the open clients "$P" (or "$F").
 */
package simdevice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import legacy.smart.util.ARes;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

final class FirmwareFtp {

    private FirmwareFtp() {
    }

    static void start(SimState s, int port) throws IOException {
        File home = Files.createTempDirectory("simftp").toFile();
        home.deleteOnExit();
        try {
            FtpServerFactory server = new FtpServerFactory();
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress("127.0.0.1");
            listener.setPort(port);
            server.addListener("default", listener.createListener());
            BaseUser user = new BaseUser();
            user.setName(ARes.getString("usernameFTP", "scanner"));
            user.setPassword(ARes.getString("passwordFTP", "scanner"));
            user.setHomeDirectory(home.getAbsolutePath());
            user.setAuthorities(List.of(new WritePermission()));
            server.getUserManager().save(user);
            server.setFtplets(Map.of("firmware", new DefaultFtplet() {
                @Override
                public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) {
                    File f = new File(home, new File(request.getArgument()).getName());
                    f.deleteOnExit();
                    if (f.getName().toLowerCase().endsWith(".s37")) {
                        new Thread(() -> install(s, f)).start();
                    }
                    return FtpletResult.DEFAULT;
                }
            }));
            server.createServer().start();
        } catch (Exception x) {
            throw new IOException("FTP face on port " + port + ": " + x.getMessage(), x);
        }
    }

    /** Checks the uploaded S37, restarts with its release after a short while, and says how it went. */
    private static void install(SimState s, File s37) {
        String release = null;
        try {
            for (String line : Files.readAllLines(s37.toPath(), StandardCharsets.ISO_8859_1)) {
                byte[] d = FirmwareFace.srecord(line);
                if (d == null) {
                    release = null;
                    break;
                }
                if (line.startsWith("S0")) {
                    Map<String, String> h = FirmwareFace.header(new String(d, 2, d.length - 2, StandardCharsets.ISO_8859_1));
                    release = FirmwareFace.samePid(s, h.getOrDefault("pid", "-")) ? h.get("release") : null;
                }
            }
            Thread.sleep(2000);
        } catch (Exception x) {
            release = null;
        }
        if (release != null) {
            synchronized (s) {
                s.release = release;
            }
        }
        s.push(release != null ? "$P" : "$F");
    }
}
