/*
 * Checks an update server for newer configuration, installer, resource packages and product
 * firmware, downloading through HttpFileDownloader into folders under the app-data path.
 * startSearchingFile starts two background threads. One fetches application.properties into temp,
 * which copyApplicationProperties later copies into resource. The other compares the server's
 * version.properties with the local copy and, after yes/no dialogs, downloads and runs a new
 * installer or downloads resource packages, reporting progress through a tray icon.
 * checkProductFirmware runs synchronously on the caller's thread. The public flags and
 * newInstallerDownloading are written by the worker threads and read by callers.
 */
package com.belnozo.controller.upgrade;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.VersionProps;
import com.belnozo.utilities.HttpFileDownloader;
import com.belnozo.view.windows.SystemTrayIcon;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ResourceUpdater {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ResourceUpdater mInstance = null;
    private static String mVersionFileName = "version.properties";
    /**
     * One tray icon is shared by every version-check run, so a second run that overlaps the first
     * fails in addTray and is handled in that run's catch block.
     */
    private final SystemTrayIcon systemTrayIcon = new SystemTrayIcon();
    /**
     * When true, a version check that finds nothing newer shows an up-to-date notice.
     */
    private boolean latestVersionNotification = false;

    /**
     * Set when the user accepts the installer download. Every exit from the version-check thread
     * clears it in its finally block.
     */
    private boolean newInstallerDownloading = false;

    /**
     * Reset to false at the start of each application-properties run and set only from the
     * download result, so pollers see false until that download succeeds.
     */
    public boolean statusUpdateApplicationProperties = false;
    /**
     * Cleared on failures below; nothing in this class sets it back to true.
     */
    public boolean internetConnection = true;

    public static ResourceUpdater getInstance() {
        if (mInstance == null) {
            mInstance = new ResourceUpdater();
        }
        return mInstance;
    }

    private ResourceUpdater() {
    }

    /**
     * Launches the installer through cmd /c and exits the JVM at once, without waiting for the
     * installer process.
     */
    private void install(File exeFile) throws IOException {
        Runtime.getRuntime().exec(new String[] {"cmd", "/c", exeFile.getAbsolutePath()});
        System.exit(0);
    }

    /**
     * Both calls only start threads, so this catch sees only failures in starting them; errors
     * inside the downloads stay in the threads.
     */
    public void startSearchingFile(JmProgressMonitor monitor) {
        try {
            startSearchingFileForApplicationProperties();
            // Cleared before the version thread starts, so runs started here show no up-to-date
            // notice unless the flag is set again before the thread reads it.
            latestVersionNotification = false;
            startSearchingFileForVersionProperties();
        } catch (Exception ex) {
            ex.printStackTrace();
            internetConnection = false;
        }
    }

    public void startSearchingFileForApplicationProperties() {
        // Lists the server repository entry, checks it against the temp folder, then downloads it.
        // Any exception is printed and leaves the status flag false.
        Runnable runnableUpdate = () -> {
            try {
                statusUpdateApplicationProperties = false;
                String path = AppDataProps.get().getAppDataPath() + File.separator + "temp";
                HttpFileDownloader downloader = new HttpFileDownloader();
                downloader.getServerFileList(null,
                        ARes.getString("updateFolder") + "/repository",
                        "application.properties");
                downloader.checkServerFileList(null, path, false);
                statusUpdateApplicationProperties = downloader.downloadServerFileList(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        };

        Thread threadUpdate = new Thread(runnableUpdate);
        threadUpdate.start();
    }

    /**
     * Copies the temp copy over the resource copy, replacing it. If the temp file is missing,
     * Files.copy throws an IOException, which is printed, and the resource copy is left as it was.
     */
    public void copyApplicationProperties() {
        try {
            File oldFile = new File(AppDataProps.get().getAppDataPath() + File.separator + "resource" + File.separator + "application.properties");
            File newFile = new File(AppDataProps.get().getAppDataPath() + File.separator + "temp" + File.separator + "application.properties");
            Files.copy(newFile.toPath(), oldFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startSearchingFileForVersionProperties() {
        Runnable runnableUpdate = () -> {
            // Stays true except when the tray icon already belongs to an overlapping run, so that
            // this run does not remove the other run's icon.
            boolean closeTrayIcon = true;
            try {
                boolean bRes = false;
                boolean inLatestVersion = true;

                systemTrayIcon.setCurrentUpdatePackage("Version Properties Update");
                systemTrayIcon.setTooltip("Version Properties Update is being started");
                // Throws when the shared icon is already added; the catch block recognises this by
                // the exception text.
                systemTrayIcon.addTray();

                String path = AppDataProps.get().getAppDataPath() + File.separator + "temp";
                HttpFileDownloader downloader = new HttpFileDownloader();
                downloader.getServerFileList(null,
                        ARes.getString("updateFolder") + "/repository",
                        mVersionFileName, systemTrayIcon);
                downloader.checkServerFileList(null, path, false, systemTrayIcon);
                downloader.downloadServerFileList(null, systemTrayIcon);

                File verFile = new File(path + File.separator + mVersionFileName);
                // Without a downloaded server file, none of the checks below run, and the finally
                // block still removes the tray icon.
                if (verFile.exists()) {
                    VersionProps serverVerProp = new VersionProps(path + File.separator + mVersionFileName);
                    // Defaults to the server's properties, so on a first run with no local copy
                    // both versions compare equal and no update is offered; the server file is
                    // copied into resource for later runs.
                    VersionProps localVerProp = serverVerProp;

                    if (new File(AppDataProps.get().getAppDataPath() + File.separator + "resource" + File.separator + mVersionFileName).exists()) {
                        localVerProp = new VersionProps(AppDataProps.get().getAppDataPath() + File.separator + "resource" + File.separator + mVersionFileName);
                    } else {
                        // No REPLACE_EXISTING is needed, because the target was just found not to
                        // exist.
                        Files.copy(new File(path + File.separator + mVersionFileName).toPath(),
                                new File(AppDataProps.get().getAppDataPath() + File.separator + "resource" + File.separator + mVersionFileName).toPath());
                    }

                    systemTrayIcon.setCurrentUpdatePackage("Application Installer Update");
                    systemTrayIcon.setTooltip("Application Installer Update is being started");
                    String remoteVer = serverVerProp.getInstallVersion();
                    String localVer = localVerProp.getInstallVersion();

                    // True only when the server's installer version is strictly greater than the
                    // local one.
                    if (checkNewerVersion(localVer, remoteVer)) {
                        inLatestVersion = false;
                        String title = "";
                        String text = LRes.getString("DOWNLOAD_NEW_APPLICATION");

                        int selection = JOptionPane.showConfirmDialog(null, text, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                        if (selection == JOptionPane.YES_OPTION) {
                            newInstallerDownloading = true;

                            String remoteFilePath = serverVerProp.getInstallFilePath();
                            String remoteFileName = serverVerProp.getInstallFileName();
                            remoteFileName = remoteFileName.trim();
                            // Trims the name and drops any literal "*.*", so " app*.*" becomes
                            // "app".
                            remoteFileName = remoteFileName.replace("*.*", "");

                            // With an empty installer path nothing is downloaded, and the flag is
                            // cleared below.
                            if (!remoteFilePath.isEmpty()) {
                                downloader.clearList();
                                downloader.getServerFileList(null, remoteFilePath, remoteFileName, systemTrayIcon);
                                // Each early return here skips the resource-package check for this
                                // run, but the finally block still runs.
                                bRes = downloader.checkServerFileList(null, path, true, systemTrayIcon);
                                if (!bRes) {
                                    newInstallerDownloading = false;
                                    return;
                                }

                                bRes = downloader.downloadServerFileList(null, systemTrayIcon);
                                if (!bRes) {
                                    newInstallerDownloading = false;
                                    return;
                                }

                                File fileNewSetup = new File(path + File.separator + remoteFileName);

                                // When the installer is present, a second dialog asks to install
                                // it. Yes calls install, which exits the JVM. Otherwise the method
                                // returns, skipping the resource-package check this run.
                                if (fileNewSetup.exists()) {
                                    String titleReadyInstallBox = "";
                                    String textReadyInstallBox = LRes.getString("INSTALL_NEW_APPLICATION");

                                    int selectionReadyInstallBox = JOptionPane.showConfirmDialog(null, textReadyInstallBox,
                                            titleReadyInstallBox, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                                    if (selectionReadyInstallBox == JOptionPane.YES_OPTION) {
                                        install(fileNewSetup);
                                    }
                                    
                                    newInstallerDownloading = false;
                                    return;
                                }
                            }
                            newInstallerDownloading = false;
                        }
                    }

                    systemTrayIcon.setCurrentUpdatePackage("Resource Packages Update");

                    systemTrayIcon.setTooltip("Resource Packages Update is being started");
                    remoteVer = serverVerProp.getResourceVersion();
                    localVer = localVerProp.getResourceVersion();

                    if (checkNewerVersion(localVer, remoteVer)) {

                        inLatestVersion = false;
                        String title = "";
                        String text = LRes.getString("DOWNLOAD_NEW_PACKAGES");

                        int selection = JOptionPane.showConfirmDialog(null, text, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                        if (selection == JOptionPane.YES_OPTION) {
                            String remoteFilePath = serverVerProp.getResourceFilePath();
                            String remoteFileName = serverVerProp.getResourceFileName();
                            remoteFileName = remoteFileName.trim();
                            remoteFileName = remoteFileName.replace("*.*", "");

                            if (!remoteFilePath.isEmpty()) {

                                downloader.clearList();
                                // Lists the zippedDataFolders repository first, keeping its result
                                // for getReplacementZipFiles. The list is then cleared so that
                                // these entries are not part of the resource download set.
                                String zipFileList = downloader.getServerFileList(null, ARes.getString("updateFolder")
                                        + "/repository/zippedDataFolders", "", systemTrayIcon);
                                downloader.clearList();
                                downloader.getServerFileList(null, remoteFilePath, remoteFileName, systemTrayIcon);
                                // Resource files are checked against the assets data folder under
                                // app data rather than the temp folder.
                                bRes = downloader.checkServerFileList(null, AppDataProps.get()
                                        .getAppDataPath() + File.separator + "datalogic-aladdin/assets/data", true, systemTrayIcon);
                                if (!bRes) {
                                    return;
                                }

                                bRes = downloader.getReplacementZipFiles(null, zipFileList, systemTrayIcon);
                                if (!bRes) {
                                    return;
                                }

                                bRes = downloader.downloadServerFileList(null, systemTrayIcon);
                                if (!bRes) {
                                    return;
                                }
                                // Updates the in-memory local properties with the server's
                                // resource version once all downloads succeed.
                                localVerProp.setResourceVersion(remoteVer);

                                systemTrayIcon.notifyInformation(LRes.getString("ALADDIN_UPDATER_NOTIFICATION"),
                                        LRes.getString("NOTIFICATION_RESOURCE_PACKAGE_FINISHED"));
                            }
                        }
                    }

                    // The notice appears only when the flag is set and neither check found a newer
                    // version.
                    if (latestVersionNotification && inLatestVersion) {
                        systemTrayIcon.notifyInformation(LRes.getString("ALADDIN_UPDATER_NOTIFICATION"),
                                LRes.getString("ALADDIN_IS_UP_TO_DATE"));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();

                // Failures are sorted by exception text. An already-added tray icon gets an
                // "ongoing" notice and keeps the icon for the other run. "Connection error" gets a
                // "stopped" notice. Anything else marks the connection as lost.
                if (ex.toString().contains("adding TrayIcon that is already added")) {
                    systemTrayIcon.notifyInformation(LRes.getString("ALADDIN_UPDATER_NOTIFICATION"),
                            LRes.getString("NOTIFICATION_CURRENT_PROCESS_ONGOING"));
                    closeTrayIcon = false;
                } else if (ex.toString().contains("Connection error")) {
                    systemTrayIcon.notifyInformation(LRes.getString("ALADDIN_UPDATER_NOTIFICATION"),
                            LRes.getString("NOTIFICATION_CURRENT_PROCESS_STOPPED"));
                } else {
                    internetConnection = false;
                }
            } finally {
                // Runs on every exit, including the early returns above.
                newInstallerDownloading = false;
                if (closeTrayIcon) {
                    systemTrayIcon.setCurrentUpdatePackage("");
                    systemTrayIcon.setTooltip(null);
                    systemTrayIcon.removeTray();
                }
            }
        };

        Thread threadUpdate = new Thread(runnableUpdate);
        threadUpdate.start();
    }

    @SuppressWarnings("ConstantConditions")
    public String checkProductFirmware(JmProgressMonitor monitor, String sModel, String sSwRelease) throws Exception {
        try {
            try {
                String sNewSwRelease = sSwRelease;

                // The last two characters are the merge number, so shorter releases are returned
                // unchanged.
                if (sSwRelease.length() < 2) {
                    return sNewSwRelease; // too short to hold a two-digit merge number
                }

                if (monitor != null) {
                    monitor.setCurrent("Detecting new product firmware ... ");
                }

                // Reads the resource copy of version.properties, which the version-check thread
                // puts there on its first run.
                VersionProps prop = new VersionProps(AppDataProps.get().getAppDataPath() + File.separator + "resource" + File.separator + mVersionFileName);
                String resourceFilePath = prop.getResourceFilePath();

                resourceFilePath += "/ConfigRepository";

                HttpFileDownloader downloader = new HttpFileDownloader();
                // The listing is XML text; a null result ends the search with the release
                // unchanged.
                String serverFileList = downloader.getServerFileList(monitor, resourceFilePath, "");

                if (serverFileList == null) {
                    return sNewSwRelease; // no result from server
                }

                String sLookupFw = sModel + "_" + sSwRelease.substring(0, sSwRelease.length() - 2);
                String sLatestSwMerge = sSwRelease.substring(sSwRelease.length() - 2);

                StringReader reader = new StringReader(serverFileList);
                Document doc = new SAXReader().read(reader);
                String baseDir = AppDataProps.get().getAppDataPath() + File.separator + "datalogic-aladdin/assets/data/ConfigRepository/";
                for (Object fileNode : doc.selectNodes("//fileSet//file")) {
                    Element fileElement = (Element) fileNode;
                    String name = fileElement.valueOf("@name");
                    String md5 = fileElement.valueOf("@md5");  // not used
                    String size = fileElement.valueOf("@size");  // not used

                    // Matching is case-insensitive. The last occurrence of the lookup in each name
                    // is used.
                    int idxFound = name.toLowerCase().lastIndexOf(sLookupFw.toLowerCase());

                    if (idxFound > -1) {
                        // we found an entry in list
                        String sNewSwMerge = name.substring(idxFound + sLookupFw.length(), idxFound + sLookupFw.length() + 2);

                        int iFoundRelNo = 0;
                        int iLatestRelNo = 0;
                        // check if the newer

                        try {
                            // A non-numeric merge counts as 0, so with a numeric current merge it
                            // only wins when that merge is also 0.
                            iFoundRelNo = Integer.parseInt(sNewSwMerge);
                        } catch (Exception e1) {
                            iFoundRelNo = 0;
                        }

                        try {
                            iLatestRelNo = Integer.parseInt(sLatestSwMerge);
                        } catch (Exception e3) {
                            iLatestRelNo = 0;
                        }

                        // Because the test is >=, an equal merge is accepted too. Raising
                        // sLatestSwMerge makes later, lower entries lose, so the loop ends with
                        // the highest merge found.
                        if (iFoundRelNo >= iLatestRelNo) {
                            // new found version is higher or same
                            sNewSwRelease = sSwRelease.substring(0, sSwRelease.length() - 2) + sNewSwMerge;
                            sLatestSwMerge = sNewSwMerge; // store the latest version
                        }
                    }
                }

                resourceFilePath += "/";
                resourceFilePath += sModel;
                resourceFilePath += "_";
                resourceFilePath += sNewSwRelease;

                downloader.clearList();
                // Lists the chosen release's folder. When no newer merge was found, this is still
                // the caller's own release folder.
                serverFileList = downloader.getServerFileList(monitor, resourceFilePath, "");

                baseDir += sModel + "_" + sNewSwRelease;
                boolean bRes = downloader.checkServerFileList(monitor, baseDir, true);

                // Both failure paths return the caller's release, so only a completed download
                // reports the new release.
                if (!bRes) {
                    // nothing to download for this release
                    return sSwRelease;
                }

                // do the download
                bRes = downloader.downloadServerFileList(monitor);
                if (!bRes) {
                    return sSwRelease;
                }

                return sNewSwRelease;
            } catch (Exception ex) {
                // Printed and rethrown, so callers see every failure, including XML parse errors.
                ex.printStackTrace();
                throw ex;
            }
        } finally {
        }
    }

    /**
     * Compares two dotted version strings part by part; a missing part counts as 0.
     *
     * @param version1 the current version
     * @param version2 the version to compare against
     * @return true if version2 is newer than version1
     */
    public boolean checkNewerVersion(String version1, String version2) {
        boolean newer = false;
        try {
            String[] arrayVersion1 = version1.split("\\.");
            String[] arrayVersion2 = version2.split("\\.");

            // The first part that differs decides the result; if all parts are equal, the result
            // is false. Example: "1.2" against "1.2.1" compares 0 with 1 at the third part and
            // returns true.
            for (int i = 0; i < Math.max(arrayVersion1.length, arrayVersion2.length); i++) {
                int part1 = i < arrayVersion1.length ? Integer.valueOf(arrayVersion1[i]) : 0;
                int part2 = i < arrayVersion2.length ? Integer.valueOf(arrayVersion2[i]) : 0;
                if (part2 > part1) {
                    newer = true;
                    return newer;
                } else if (part2 < part1) {
                    newer = false;
                    return newer;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newer;
    }


    public void setLatestVersionNotification(boolean value) {
        latestVersionNotification = value;
    }

    public boolean getValueOfNewInstallerDownloading() {
        return newInstallerDownloading;
    }

    /**
     * The version-check thread also clears this flag when it finishes, so a value set here can be
     * overwritten by a running check.
     */
    public void setValueOfNewInstallerDownloading(boolean value) {
        newInstallerDownloading = value;
    }
}
