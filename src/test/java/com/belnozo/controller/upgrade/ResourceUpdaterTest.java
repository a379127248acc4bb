/*
 * Runs ResourceUpdater against a local UpdateServer that serves a repository built in a class-wide
 * temporary folder. The server's keystore comes from keytool, and the JVM is told to trust that
 * same keystore. start() writes server files that are newer than the local app-data copies, points
 * AppDataProps at the temporary app-data folder, and clears ARes's cached settings so both read
 * the new files. A Swing timer answers every option-pane dialog and records its message in a
 * shared list, and waitFor polls that list to learn when an asynchronous run has ended. Every test
 * shares this static state, so a test that edits the settings file restores it in a finally block.
 */
package com.belnozo.controller.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.VersionProps;
import com.belnozo.utilities.FileUtils;
import com.belnozo.utilities.HttpFileDownloader;

import java.awt.Container;
import java.awt.SystemTray;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import updateserver.UpdateServer;

/** Updates against the update server's stand-in on an ephemeral loopback port; dialogs are answered "Yes"/"OK". */
class ResourceUpdaterTest {

    /**
     * JUnit makes one folder for the whole class, because the field is static. The server, the app
     * data and all tests use it.
     */
    @TempDir
    static Path tmp;
    /**
     * Started on port 0 so the system picks a free port, and getPort reports it. It is stopped in
     * stop().
     */
    static UpdateServer server;
    /**
     * Stays null when wmdocker is not installed.
     */
    static Process tray;
    static Timer answerer;
    /**
     * Saved before the switch and restored in stop(), so the real app-data path comes back after
     * the class.
     */
    static String oldAppData;
    /**
     * The timer adds to this list on the event thread while the test thread reads it in waitFor,
     * so the list must be concurrent. Nothing clears it, so messages collect across all tests of
     * the class.
     */
    static final List<String> dialogs = new CopyOnWriteArrayList<>();
    /**
     * site is the server's document root. data is the local assets folder whose files the
     * assertions read.
     */
    static Path site, data;

    @BeforeAll
    static void start() throws Exception {
        ConfigProps.get(); // bound to the real app-data folder before it is switched
        Path ks = tmp.resolve("server.p12");
        Process kt = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "updateserver", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-keystore", ks.toString(), "-storepass", "changeit").inheritIO().start();
        // A nonzero exit means no keystore was written, so setup stops here.
        assertEquals(0, kt.waitFor());
        // The client trusts the same PKCS12 file the server uses, which makes the self-generated
        // certificate acceptable.
        System.setProperty("javax.net.ssl.trustStore", ks.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        site = tmp.resolve("site");
        Path repo = site.resolve("updates/repository");
        // ResourceVersion 1.0.1 is above the local 1.0.0 written below, and that difference is
        // what starts a resource download.
        write(repo.resolve("version.properties"), "InstallVersion=1.0.0\nInstallFilePath=updates/installer\nInstallFileName=setup.exe\n"
                + "ResourceVersion=1.0.1\nResourceFilePath=updates/repository/data\nResourceFileName=*.*\n");
        write(repo.resolve("data/same.txt"), "same");
        write(repo.resolve("data/changed.txt"), "new");
        write(repo.resolve("data/help/index.txt"), "help 2");
        // Two releases of model M1 and one of M2 sit side by side. The firmware test expects the
        // newest M1 folder to be chosen.
        write(repo.resolve("data/ConfigRepository/M1_1.0.01/1.0.01.DFW"), "fw 01");
        write(repo.resolve("data/ConfigRepository/M1_1.0.03/1.0.03.DFW"), "fw 03");
        write(repo.resolve("data/ConfigRepository/M1_1.0.03/device.png"), "png");
        write(repo.resolve("data/ConfigRepository/M2_1.0.07/1.0.07.DFW"), "other model");
        // The help folder is also offered as a zip. The first test expects its contents unpacked
        // into the local help folder and the zip itself removed.
        Files.createDirectories(repo.resolve("zippedDataFolders/help"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(repo.resolve("zippedDataFolders/help/help.zip").toFile()))) {
            for (String name : new String[] {"index.txt", "pages/start.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("help 2 " + name).getBytes());
            }
        }
        server = new UpdateServer(site, 0, ks.toFile(), "changeit".toCharArray());

        Path appData = tmp.resolve("appdata");
        data = appData.resolve("datalogic-aladdin/assets/data");
        // Points the updater at the loopback server's chosen port. The file names are resolved
        // under updateFolder.
        write(appData.resolve("resource/application.properties"), "updateServer=127.0.0.1:" + server.getPort()
                + "\nupdateFolder=updates\nupdateGetList=list\nupdateGetFile=file\n");
        write(appData.resolve("resource/version.properties"), "InstallVersion=1.0.0\nResourceVersion=1.0.0\n"
                + "ResourceFilePath=updates/repository/data\nResourceFileName=*.*\n");
        write(data.resolve("same.txt"), "same");
        // A fixed old timestamp on a file whose content equals the server's. If the file is left
        // untouched, the timestamp stays the same, which shows the file was not fetched again.
        Files.setLastModifiedTime(data.resolve("same.txt"), FileTime.fromMillis(1000000000000L));
        // These two files differ from the server's copies, so they must be replaced.
        write(data.resolve("changed.txt"), "old");
        write(data.resolve("help/index.txt"), "help 1");
        oldAppData = AppDataProps.get().getAppDataPath();
        AppDataProps.get().setAppDataPath(appData.toString());
        // Must follow setAppDataPath, so that ARes rereads application.properties from the
        // temporary folder.
        resetARes();

        if (new File("/usr/bin/wmdocker").exists()) {
            tray = new ProcessBuilder("wmdocker").start(); // a system tray for the Xvfb display
        }
        // Waits up to 5 s (50 × 100 ms) for a tray to appear. The loop continues without one if
        // none does.
        for (int i = 0; i < 50 && !SystemTray.isSupported(); i++) {
            Thread.sleep(100);
        }
        // Every 100 ms, on the event thread, looks for showing JDialogs whose first content
        // component is a JOptionPane. It stores the message before answering, so waitFor can see
        // it. YES_OPTION and OK_OPTION share the value 0, so this one answer serves both kinds of
        // dialog.
        answerer = new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                Container c = w instanceof JDialog && w.isShowing() ? ((JDialog) w).getContentPane() : null;
                if (c != null && c.getComponentCount() > 0 && c.getComponent(0) instanceof JOptionPane) {
                    JOptionPane pane = (JOptionPane) c.getComponent(0);
                    dialogs.add(String.valueOf(pane.getMessage()));
                    pane.setValue(JOptionPane.YES_OPTION);
                }
            }
        });
        answerer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the answerer first, so no dialog is clicked while the server and tray shut down.
        answerer.stop();
        server.stop();
        if (tray != null) {
            tray.destroy();
        }
        // Restores the real app-data path, then clears ARes again so later classes read their own
        // settings.
        AppDataProps.get().setAppDataPath(oldAppData);
        resetARes();
    }

    /** ARes reads its settings once; let it read those of the app-data folder now in force. */
    static void resetARes() throws Exception {
        // Setting the static props field to null through reflection makes the next ARes access
        // load its settings again.
        Field f = ARes.class.getDeclaredField("props");
        f.setAccessible(true);
        f.set(null, null);
    }

    static void write(Path p, String text) throws IOException {
        // Creates missing parent folders, so deep repository paths can be written in one call.
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    static void waitFor(String message) throws Exception {
        // Waits up to 30 s for the message to be recorded.
        for (int i = 0; i < 300 && !dialogs.contains(message); i++) {
            Thread.sleep(100);
        }
        assertTrue(dialogs.contains(message), message + " not shown; shown: " + dialogs);
        // Then waits up to 10 s for the tray icons to go, so the next run does not start while
        // this one is still finishing.
        for (int i = 0; i < 100 && SystemTray.getSystemTray().getTrayIcons().length > 0; i++) {
            Thread.sleep(100); // the run removes its tray icon last
        }
    }

    @Test
    void newerResourcesAreDownloadedCheckedAndUnpacked() throws Exception {
        // Runs asynchronously. Its outcome is seen only through the dialogs it shows.
        ResourceUpdater.getInstance().startSearchingFileForVersionProperties();
        waitFor(LRes.getString("NOTIFICATION_RESOURCE_PACKAGE_FINISHED"));
        assertTrue(dialogs.contains(LRes.getString("DOWNLOAD_NEW_PACKAGES")));
        // The local version file now carries the server's ResourceVersion.
        assertEquals("1.0.1", new VersionProps(tmp.resolve("appdata/resource/version.properties").toString()).getResourceVersion());
        assertEquals(1000000000000L, Files.getLastModifiedTime(data.resolve("same.txt")).toMillis(), "same MD5: not fetched");
        assertEquals("new", Files.readString(data.resolve("changed.txt")));
        // Firmware folders are part of the *.* resource set, so they arrive with the other data.
        assertEquals("fw 03", Files.readString(data.resolve("ConfigRepository/M1_1.0.03/1.0.03.DFW")));
        // the help folder came as its zip: unpacked, zip removed
        assertEquals("help 2 pages/start.txt", Files.readString(data.resolve("help/pages/start.txt")));
        assertEquals("help 2 index.txt", Files.readString(data.resolve("help/index.txt")));
        assertFalse(Files.exists(data.resolve("help/help.zip")));

        // With the flag set, a run that finds nothing newer reports that it is up to date. The
        // flag is cleared afterwards because the updater is a singleton shared by all tests.
        ResourceUpdater.getInstance().setLatestVersionNotification(true);
        ResourceUpdater.getInstance().startSearchingFileForVersionProperties();
        waitFor(LRes.getString("ALADDIN_IS_UP_TO_DATE"));
        ResourceUpdater.getInstance().setLatestVersionNotification(false);
    }

    @Test
    void serverDownStopsTheRunWithItsMessage() throws Exception {
        Path props = tmp.resolve("appdata/resource/application.properties");
        String settings = Files.readString(props);
        int closedPort;
        // Binding to port 0 and closing at once yields a port on which nothing listens, so
        // connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Files.writeString(props, settings.replace(":" + server.getPort(), ":" + closedPort));
        // Without this reset, ARes would keep the working server address it had already read.
        resetARes();
        try {
            ResourceUpdater.getInstance().startSearchingFileForVersionProperties();
            waitFor(LRes.getString("NOTIFICATION_CURRENT_PROCESS_STOPPED"));
        } finally {
            // Restored in finally so later tests still reach the server, even if the wait fails.
            Files.writeString(props, settings);
            resetARes();
        }
    }

    @Test
    void newerFirmwareReleaseOfTheModelIsDownloaded() throws Exception {
        // The server holds M1 releases 1.0.01 and 1.0.03, so starting from 1.0.01 returns 1.0.03.
        // The M2 folder does not count for M1.
        assertEquals("1.0.03", ResourceUpdater.getInstance().checkProductFirmware(null, "M1", "1.0.01"));
        assertEquals("png", Files.readString(data.resolve("ConfigRepository/M1_1.0.03/device.png")));
        // No release above 1.0.05 exists on the server, so the current one comes back unchanged.
        assertEquals("1.0.05", ResourceUpdater.getInstance().checkProductFirmware(null, "M1", "1.0.05"));
    }

    @Test
    void installerInAFolderWithASpaceRuns() throws Exception {
        // The space in "app data" checks that the installer path survives being passed as a
        // command.
        Path setup = tmp.resolve("app data/setup.exe");
        Files.createDirectories(setup.getParent());
        Files.copy(Path.of("stubs/updateserver/site/updates/installer/setup.exe"), setup);
        // install is private, so it is reached through reflection.
        Method install = ResourceUpdater.class.getDeclaredMethod("install", File.class);
        install.setAccessible(true);
        System.setSecurityManager(new SecurityManager() { // keeps the test's JVM from the installer's exit
            // Empty, so every permission other than exit is granted.
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                // System.exit inside install throws here instead. invoke wraps that error, which
                // is why any Exception is accepted.
                throw new SecurityException("exit");
            }
        });
        try {
            assertThrows(Exception.class, () -> install.invoke(ResourceUpdater.getInstance(), setup.toFile()));
        } finally {
            System.setSecurityManager(null);
        }
        // The stub installer is expected to leave installer.log next to itself. The loop polls up
        // to 5 s for it.
        Path log = setup.resolveSibling("installer.log");
        for (int i = 0; i < 50 && !Files.exists(log); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(log), "installer not run");
    }

    @Test
    void versionsCompareNumericallyPartByPart() {
        ResourceUpdater u = ResourceUpdater.getInstance();
        assertTrue(u.checkNewerVersion("1.0.0", "1.0.1"));
        // Parts compare as numbers, so 2 < 10 makes 1.10.0 newer, though "2" sorts after "1" as
        // text.
        assertTrue(u.checkNewerVersion("1.2.9", "1.10.0"));
        assertTrue(u.checkNewerVersion("1.9.9", "2.0.0"));
        assertFalse(u.checkNewerVersion("1.0.1", "1.0.0"));
        assertFalse(u.checkNewerVersion("1.0.0", "1.0.0"));
        // A version with fewer parts is treated as older when the shared parts are equal.
        assertTrue(u.checkNewerVersion("1.2", "1.2.1"));
        // A non-numeric part gives false instead of an exception.
        assertFalse(u.checkNewerVersion("1.0.0", "x.1.0"));
    }

    @Test
    void namesLeavingTheTargetFolderAreSkipped() throws Exception {
        HttpFileDownloader d = new HttpFileDownloader();
        // Both evil names resolve one level above the target folder, directly or after going into
        // sub and back out twice.
        d.serverFileList = new StringBuffer("<files><fileSet reqDir=\"\"><file name=\"/ok.txt\" md5=\"a\" size=\"1\"/>"
                + "<file name=\"/../evil.txt\" md5=\"a\" size=\"1\"/><file name=\"/sub/../../evil.txt\" md5=\"a\" size=\"1\"/></fileSet></files>");
        // The check still returns true. The bad names are only left out of fileToUpdate.
        assertTrue(d.checkServerFileList(null, tmp.resolve("target").toString(), false));
        assertEquals(List.of("/ok.txt"), List.copyOf(d.fileToUpdate.keySet()));
    }

    @Test
    void zipEntriesLeavingTheFolderAreRejected() throws Exception {
        File zipFile = tmp.resolve("slip.zip").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // An entry with no content is enough. The name alone points outside the unzip folder.
            zip.putNextEntry(new ZipEntry("../outside.txt"));
        }
        // The whole extraction fails with IOException. The next line confirms nothing was written
        // beside the unzip folder.
        assertThrows(IOException.class, () -> FileUtils.extractZipFile(tmp.resolve("unzip").toString(), zipFile.getPath()));
        assertFalse(Files.exists(tmp.resolve("outside.txt")));
    }
}
