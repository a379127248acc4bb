/*
 * Brings local files in line with an update server in steps that share state on one instance and
 * must run in order. getServerFileList posts a request and keeps the XML reply in serverFileList.
 * checkServerFileList parses that reply and queues in fileToUpdate each listed file inside the
 * local folder that is new or, with existence checking on, missing or changed by MD5.
 * downloadServerFileList then fetches every queued file, unpacking and deleting zip archives.
 * getReplacementZipFiles may run before the download to swap queued single files for the resource
 * zip holding them. The long steps poll an optional progress monitor or tray icon, return false
 * once either reports stopped, and show percentages, preferring the monitor.
 */
package com.belnozo.utilities;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.view.windows.SystemTrayIcon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.updater.FileDownloadPane;
import legacy.smart.swing.updater.HttpUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.MD5Util;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class HttpFileDownloader {

    /**
     * Server directory of the last list request; checkServerFileList swaps it for the local folder
     * inside the list's reqDir to get the save directory.
     */
    private String mServerFolder = "";
    private String mLocalFolder = "";
    /**
     * XML reply of the last list request; while it is null, checkServerFileList queues nothing and
     * still returns true.
     */
    public StringBuffer serverFileList = null;

    /**
     * Pending downloads keyed by server path (reqDir plus name). Each value holds, by index: 0 the
     * old local path or empty, 1 the expected MD5, 2 the size as a string for Long.decode, 3 the
     * local save path. A second entry for the same key replaces the first.
     */
    public HashMap<String, Vector> fileToUpdate = null;

    public HttpFileDownloader() {
        fileToUpdate = new HashMap<String, Vector>();
    }

    /**
     * Empties the queue so a new check starts without files from an earlier run; the map is
     * recreated if it was null.
     */
    public void clearList()
    {
        if(fileToUpdate != null)
            fileToUpdate.clear();
        else
            fileToUpdate = new HashMap<String, Vector>();
    }

    public String getServerFileList(JmProgressMonitor monitor, String reqDirectory, String reqFileName) throws Exception {
        return getServerFileList(monitor, reqDirectory, reqFileName, null);
    }

    /**
     * @param systemTrayIcon with tray display option
     */
    public String getServerFileList(JmProgressMonitor monitor, String reqDirectory, String reqFileName, SystemTrayIcon systemTrayIcon) throws Exception {
        // Saved so the check step can map server paths to local paths.
        mServerFolder = reqDirectory;
        ConfigProps cp = ConfigProps.get();
        HashMap params = new HashMap();
        // Only parameters that are non-null are sent, so a null directory or file name is simply
        // left out of the request.
        if (reqDirectory != null) {
            params.put("directory", reqDirectory);
        }

        if (reqFileName != null) {
            params.put("file", reqFileName);
        }

        String baseUpdateUrl = "https://{0}/{1}/{2}";
        Object[] arguments = {ARes.getString("updateServer"), ARes.getString("updateFolder"), ARes.getString("updateGetList")};

        baseUpdateUrl = MessageFormat.format(baseUpdateUrl, arguments);

        // With automatic proxy on, empty strings are passed to clear any explicit proxy; otherwise
        // host, port, user and password come from the configuration.
        boolean bAutoProxy = cp.getHttpProxyAuto().equalsIgnoreCase("true");
        System.out.println("bAutoProxy: " + bAutoProxy);
        if (bAutoProxy) {
            HttpUtil.setProxy("", "", "", "");
        }
        else {
            HttpUtil.setProxy(cp.getHttpProxyHost(), cp.getHttpProxyPort(), cp.getHttpProxyUser(), cp.getHttpProxyPass());
        }

        // The reply is kept in the field because checkServerFileList reads it from there, not from
        // the return value.
        serverFileList = HttpUtil.postRequest(baseUpdateUrl, params);
        return serverFileList.toString();
    }

    public boolean checkServerFileList(JmProgressMonitor monitor, String localDir, boolean allowExistChecking) throws Exception {
        return checkServerFileList(monitor, localDir, allowExistChecking, null);
    }

    /**
     * @param systemTrayIcon with tray display option
     */
    public boolean checkServerFileList(JmProgressMonitor monitor, String localDir, boolean allowExistChecking, SystemTrayIcon systemTrayIcon) throws Exception {
        if (serverFileList != null) {
            mLocalFolder = localDir;

            System.out.println("---- [Updater] serverFileList ----");
            System.out.println(serverFileList.toString());
            System.out.println("----------------------------------");

            StringReader reader = new StringReader(serverFileList.toString());

            SAXReader xmlReader = createXmlReader();

            Document doc = xmlReader.read(reader);

            // Names of file elements are relative to the reqDir attribute of the first fileSet
            // element.
            Node fileSet = doc.selectSingleNode("//fileSet");
            String baseDir = fileSet.valueOf("@reqDir");
            // Paths are joined without adding a separator, so with reqDir "upd/app/", server
            // folder "upd" and local folder "C:/loc", saveDir becomes "C:/loc/app/".
            String saveDir = baseDir.replace(mServerFolder, mLocalFolder);
            int total = doc.selectNodes("//fileSet//file").size();
            int cnt = 0;
            // Starting at -1 makes the first computed percentage, which is at least 0, always
            // update the display.
            long previousPercentComplete = -1;
            long percentComplete = 0;
            Element fileElement;
            for (Iterator i = doc.selectNodes("//fileSet//file").iterator(); i.hasNext(); ) {
                if (monitor != null && monitor.isStopped()) {
                    return false;
                }
                else if (systemTrayIcon != null && systemTrayIcon.isStopped()) {
                    return false;
                }

                fileElement = (Element) i.next();
                String name = fileElement.valueOf("@name");
                String md5 = fileElement.valueOf("@md5");
                String size = fileElement.valueOf("@size");
                cnt++;

                // Integer division: the 3rd of 8 files gives 300 / 8 = 37 percent.
                percentComplete =  (cnt * 100) / total;
                // The monitor wins over the tray icon when both are given, and the text changes
                // only when the percentage rises.
                if (monitor != null && percentComplete > previousPercentComplete) {
                    monitor.setCurrent(
                        "Checking for updates in \"" + localDir + "\" ... " + percentComplete + "% complete)");
                }
                else if (systemTrayIcon != null && percentComplete > previousPercentComplete) {
                    systemTrayIcon.setTooltip(
                        "Checking for updates in \"" + localDir + "\" ... " + percentComplete + "% complete)");
                }
                previousPercentComplete = percentComplete;

                // Names that resolve outside saveDir, such as ones climbing with "..", are logged
                // and never queued.
                if (!isInsideFolder(saveDir, name)) {
                    System.out.println("[Updater] skipping file outside of \"" + saveDir + "\": " + name);
                    continue;
                }

                // With checking on, an existing file with a matching MD5 is skipped, a changed one
                // is queued with its old path, and a missing one is queued with an empty old path;
                // with checking off, every file inside the folder is queued.
                if (allowExistChecking) {
                    File old = new File(saveDir + name);

                    if (old.exists()) {
                        if (!testMD5(old, md5)) {
                            addFileToUpdate(baseDir + name, old.getPath(), md5, size, saveDir + name);
                        }
                    }
                    else {
                        addFileToUpdate(baseDir + name, "", md5, size, saveDir + name);
                    }
                }
                else {
                    addFileToUpdate(baseDir + name, "", md5, size, saveDir + name);
                }
            }
        }

        return true;
    }

    private void addFileToUpdate(String name, String oldFile, String md5, String size, String saveFileName) {
        Vector infos = new Vector();
        infos.add(oldFile);
        infos.add(md5);
        infos.add(size);
        infos.add(saveFileName);

        fileToUpdate.put(name, infos);
    }

    public boolean downloadServerFileList(JmProgressMonitor monitor) throws Exception {
        return downloadServerFileList(monitor, null);
    }

    public boolean downloadServerFileList(JmProgressMonitor monitor, SystemTrayIcon systemTrayIcon) throws Exception {

        String oldFile = "";
        String md5 = "";
        String size = "";
        String saveFileName = "";
        long totalSize = 0L;
        long totalSizeDownloaded = 0L;

        // With an empty queue nothing is fetched and the method returns true.
        if( fileToUpdate.size() > 0 ) {
            // calculate total size
            for (String downLoadFileName : fileToUpdate.keySet()) {
                // All sizes are summed first so the overall percentage has a fixed denominator
                // across the loop.
                totalSize += Long.decode((String)fileToUpdate.get(downLoadFileName).get(2));
            }

            int fileCount = 1;
            for (String downLoadFileName : fileToUpdate.keySet()) {
                if (monitor != null && monitor.isStopped()) {
                    return false;
                }
                else if (systemTrayIcon != null && systemTrayIcon.isStopped()) {
                    return false;
                }

                oldFile = (String)fileToUpdate.get(downLoadFileName).get(0);
                md5 = (String)fileToUpdate.get(downLoadFileName).get(1);
                size = (String)fileToUpdate.get(downLoadFileName).get(2);
                long longSize = Long.decode((String)fileToUpdate.get(downLoadFileName).get(2));
                saveFileName = (String)fileToUpdate.get(downLoadFileName).get(3);

                // The display name is the part after the last "/", so "loc/app/a.txt" shows as
                // "a.txt".
                String[] monitorFileName = saveFileName.split("/");
                String monitorDisplayName = monitorFileName[monitorFileName.length-1];

                String dwUrl = "https://{0}/{1}/{2}";
                Object[] arguments = {ARes.getString("updateServer"), ARes.getString("updateFolder"), ARes.getString("updateGetFile")};
                dwUrl = MessageFormat.format(dwUrl, arguments);

                // The returned vector carries the server stream at index 0 and the open output
                // file at index 1; the queue key is the server path asked for.
                Vector v = HttpUtil.prepareSaveFile(dwUrl, downLoadFileName, saveFileName);

                InputStream is = (InputStream) v.get(0);
                FileOutputStream os = (FileOutputStream) v.get(1);

                long totByte = 0;
                long previousPercentComplete = -1;
                long percentComplete = 0;
                long totalPercentComplete = 0;

                byte[] bytes = new byte[1024];

                int count;
                // The file is copied in 1 KB chunks, and a stop request is checked before each
                // chunk is written.
                while ((count = is.read(bytes, 0, bytes.length)) != -1) {
                    // Stopping closes the partly written file and the download and returns false.
                    if (monitor != null && monitor.isStopped()) {
                        os.close();
                        is.close();

                        return false;
                    }
                    else if (systemTrayIcon != null && systemTrayIcon.isStopped()) {
                        os.close();
                        is.close();

                        return false;
                    }

                    // On a write error both streams are closed before the exception is passed on,
                    // so the partial file is not left open.
                    try {
                        os.write(bytes, 0, count);
                    } catch (IOException e) {
                        os.close();
                        is.close();
                        throw e;
                    }
                    totByte += count;

                    totalSizeDownloaded += count;

                    // Per-file and overall percentages use integer division, so 512 of 2048 bytes
                    // gives 25 percent.
                    percentComplete =  (totByte * 100) / longSize;

                    totalPercentComplete = (totalSizeDownloaded * 100) / totalSize;

                    String status = monitorDisplayName + " ... download " + percentComplete + "% complete";
                    // With more than one queued file, the label becomes two HTML lines that also
                    // show the overall percentage.
                    if(fileToUpdate.size() > 1) {
                        status = "<html>" + status + "<br>Total download " + totalPercentComplete + "% complete</html>";
                    }

                    if (monitor != null && percentComplete > previousPercentComplete) {
                        monitor.setCurrent(status);
                    }
                    else if (systemTrayIcon != null && percentComplete > previousPercentComplete) {
                        systemTrayIcon.setTooltip(status);
                    }

                    previousPercentComplete = percentComplete;
                }

                // Both streams are closed once the read reaches end of stream, before any
                // extraction touches the file.
                os.close();
                is.close();

                fileCount++;

                // A downloaded zip is unpacked into its own folder and then deleted, so only its
                // contents remain.
                if (saveFileName.endsWith(".zip")) {
                    String status = monitorDisplayName + " ... extracting";
                    if(fileToUpdate.size() > 1) {
                        status = "<html>" + status + "<br>Total download " + totalPercentComplete + "% complete</html>";
                    }
                    if (monitor != null) {
                        monitor.setCurrent(status);
                    }
                    else if (systemTrayIcon != null) {
                        systemTrayIcon.setTooltip(status);
                    }

                    // Cuts the save path at the first occurrence of the display name, so
                    // "loc/pack.zip" gives "loc/".
                    String folderName = saveFileName.substring(0, saveFileName.indexOf(monitorDisplayName));
                    FileUtils.extractZipFile(folderName, saveFileName);
                    File zipFile = new File(saveFileName);
                    zipFile.delete();
                }
            }
        }

        return true;
    }

    /**
     * Replaces the pending single files that belong to a resource zip file
     * of the received list by that zip file.
     *
     * @param monitor the progress bar monitor
     * @param zipFileList the list of latest zip files
     * @throws Exception
     */
    public boolean getReplacementZipFiles(JmProgressMonitor monitor, String zipFileList) throws Exception {
        return getReplacementZipFiles(monitor, zipFileList, null);
    }

    /**
     * Replaces the pending single files that belong to a resource zip file
     * of the received list by that zip file.
     *
     * @param monitor the progress bar monitor
     * @param zipFileList the list of latest zip files
     * @param systemTrayIcon with tray display option
     * @throws Exception
     */
    public boolean getReplacementZipFiles(JmProgressMonitor monitor, String zipFileList, SystemTrayIcon systemTrayIcon) throws Exception {
        // Reads the zip list like the file list, but without mapping reqDir to a local folder.
        StringReader reader = new StringReader(zipFileList);
        SAXReader xmlReader = createXmlReader();
        Document doc = xmlReader.read(reader);
        Node fileSet = doc.selectSingleNode("//fileSet");
        String baseDir = fileSet.valueOf("@reqDir");
        int total = doc.selectNodes("//fileSet//file").size();
        int cnt = 0;
        long previousPercentComplete = -1;
        long percentComplete = 0;
        Element fileElement;
        for (Iterator i = doc.selectNodes("//fileSet//file").iterator(); i.hasNext(); ) {
            if (monitor != null && monitor.isStopped()) {
                return false;
            }
            else if (systemTrayIcon != null && systemTrayIcon.isStopped()) {
                return false;
            }

            fileElement = (Element) i.next();
            String name = fileElement.valueOf("@name");
            String md5 = fileElement.valueOf("@md5");
            String size = fileElement.valueOf("@size");
            cnt++;

            percentComplete =  (cnt * 100) / total;
            if (monitor != null && percentComplete > previousPercentComplete) {
                monitor.setCurrent("Checking for resource packages ... " + percentComplete + "% complete)");
            }
            else if (systemTrayIcon != null && percentComplete > previousPercentComplete) {
                systemTrayIcon.setTooltip("Checking for resource packages ... " + percentComplete + "% complete)");
            }
            previousPercentComplete = percentComplete;

            // Splits on dots and slashes and takes the second token, so "res/pack.zip" gives
            // "pack"; a name needs at least two tokens.
            String[] nameSplit = name.split("[./]");
            String baseName = nameSplit[1];
            // Queued files whose server path has a segment exactly equal to that base name are
            // treated as the zip's contents.
            List<String> containedFileNames = fileToUpdate.keySet().stream()
                .filter(k -> Arrays.asList(k.split("/")).contains(baseName))
                .collect(Collectors.toList());

            // Assumption is that all files coming from same resource zip have the same folder.
            // Therefore we needs only one folder.
            if (containedFileNames.size() > 0) {
                String exampleFile = containedFileNames.get(0);
                String exampleSaveFileName = (String)fileToUpdate.get(exampleFile).get(3);
                // Takes the save path up to the last folder named baseName, e.g.
                // "loc/pack/a.txt" gives "loc/".
                String saveDir = exampleSaveFileName.substring(0, exampleSaveFileName.lastIndexOf("/" + baseName + "/") + 1);

                // A rejected zip goes straight to the next entry, so its single files stay queued.
                if (!isInsideFolder(saveDir, name)) {
                    System.out.println("[Updater] skipping file outside of \"" + saveDir + "\": " + name);
                    continue;
                }

                // Add full zip file (folder, filename, md5, size)
                addFileToUpdate(baseDir + name, "", md5, size, saveDir + name);
            }

            // Remove the single files replaced by the zip file
            for (Object filename : containedFileNames) {
                // Single files are removed only after the zip is queued; the zip's own key ends in
                // ".zip", so it never equals the base name and is not removed.
                fileToUpdate.remove(filename);
            }
        }
        return true;
    }

    /**
     * Creates a reader that resolves no external entities or DTDs.
     */
    private static SAXReader createXmlReader() throws Exception {
        SAXReader xmlReader = new SAXReader();
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return xmlReader;
    }

    private static boolean isInsideFolder(String folder, String fileName) throws IOException {
        // Canonical paths resolve ".." and links, so folder "/a/b" with name "../c" resolves to
        // "/a/c" and is rejected.
        String base = new File(folder).getCanonicalPath();
        String target = new File(folder + fileName).getCanonicalPath();
        // Adding a trailing separator stops "/a/bc" from counting as inside "/a/b".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    private void setLabelText(FileDownloadPane pane, String txt) {
        // Each of these pane helpers does nothing when no pane is given.
        if (pane != null) {
            pane.fileNameLabel.setText(txt);
        }
    }

    private void setProgress(FileDownloadPane pane, int writedByte) {
        if (pane != null) {
            pane.downloadProgress.setValue(writedByte);
        }
    }

    private void initProgress(FileDownloadPane pane, int fileSize) {
        if (pane != null) {
            pane.downloadProgress.setMaximum(fileSize);
        }
    }

    public boolean testMD5(File f, String md5) {
        String newMd5 = "";

        try {
            // If hashing throws, the stack trace is printed and the comparison uses the initial
            // value of newMd5.
            newMd5 = MD5Util.MD5File(f);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return newMd5.equals(md5);
    }

    private void backupFile(String fileName) throws Exception {
        // Backups go under the app data "updater/backup" folder, in a subfolder named from the
        // current time.
        String bDir = "updater/backup/" + new SimpleDateFormat("yyyyMMddhhmmss").format(new Date()) + "/";
        // Colons are removed so an absolute path like "C:\d\a.txt" becomes the relative subpath
        // "C\d\a.txt" under the backup folder.
        String cleanedfileName = fileName.replace(":", "");
        FileUtil.copyFile(fileName, AppDataProps.get().getAppDataPath() + File.separator + bDir + cleanedfileName, true, true);
    }

    /**
     * Runs the three steps in their required order: list "version.properties" at the server root,
     * queue every listed file for "TestDownloader2" without existence checks, then download.
     */
    public static void main(String args[]) {
        try {
            HttpFileDownloader u = new HttpFileDownloader();
            u.getServerFileList(null, "", "version.properties");
            u.checkServerFileList(null, "TestDownloader2", false);
            u.downloadServerFileList(null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
