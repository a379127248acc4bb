package com.belnozo.model.resource;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A version.properties file: the installer's and the resource packages' versions and where the update
 * server keeps them (server folder and file name; "*.*" names the whole folder).
 */
public class VersionProps {

    private final String mFileName;
    private final Properties mProp = new Properties();

    /** Reads the file; a missing file throws. */
    public VersionProps(String fileName) throws IOException {
        mFileName = fileName;
        try (FileInputStream in = new FileInputStream(fileName)) {
            mProp.load(in);
        }
    }

    public String getInstallVersion() {
        return mProp.getProperty("InstallVersion");
    }

    public String getInstallFilePath() {
        return mProp.getProperty("InstallFilePath");
    }

    public String getInstallFileName() {
        return mProp.getProperty("InstallFileName");
    }

    public String getResourceVersion() {
        return mProp.getProperty("ResourceVersion");
    }

    public String getResourceFilePath() {
        return mProp.getProperty("ResourceFilePath");
    }

    public String getResourceFileName() {
        return mProp.getProperty("ResourceFileName");
    }

    /** Sets the resource version and saves the file. */
    public void setResourceVersion(String version) throws IOException {
        mProp.setProperty("ResourceVersion", version);
        try (FileOutputStream out = new FileOutputStream(mFileName)) {
            mProp.store(out, null);
        }
    }
}
