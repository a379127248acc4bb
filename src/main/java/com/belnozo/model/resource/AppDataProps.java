/*
 * Loads optional settings from a relative properties file once and resolves an application-data
 * directory from them. get() creates the single instance on its first call, getAppDataPath reads
 * the stored path or falls back to a folder under the AppData environment variable, and
 * setAppDataPath changes the value only in memory.
 */
package com.belnozo.model.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Category;

public class AppDataProps {

    private Properties mProp = null;

    /**
     * Relative path, so it is resolved against the process working directory.
     */
    private String mConfigFileName = "resource/appdata.properties";

    private String defaultAppDataPath = System.getenv("AppData") + File.separator + "Datalogic" + File.separator + "Aladdin";

    private static AppDataProps singleton = null;

    protected static Category log = Category.getInstance(AppDataProps.class.getName()); 
    
    private AppDataProps() {

        boolean isExisted = false;
        try {
            File configFile = new File(mConfigFileName);

            mProp = new Properties();
            isExisted = configFile.exists();
            // A missing file is not an error: mProp stays empty and every lookup uses its
            // fallback.
            if (isExisted) {
                try (FileInputStream fis = new FileInputStream(configFile)) {
                    mProp.load(fis);
                }
            }

        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();

        } catch (IOException ioe) {
            ioe.printStackTrace();

        }
    }

    public static AppDataProps get() {

        if (singleton == null) {
            singleton = new AppDataProps();
        }

        return singleton;
    }

    public String getAppDataPath() {
        String value = mProp.getProperty("AppDataPath", defaultAppDataPath);
        // The literal value "default" gives the same path as having no entry at all.
        if (value.contentEquals("default")) {
            value = System.getenv("AppData") + File.separator + "Datalogic" + File.separator + "Aladdin";
        }
        try {
            // Canonicalizing turns the path absolute and removes segments such as "..", and on
            // failure the unconverted value is returned.
            value = (new File(value)).getCanonicalPath();
        }
        catch (Exception ex) {
            log.debug(ex);
        }
        return value;
    }

    public void setAppDataPath(String sValue) {

        // Nothing writes mProp back to the file, so the change lasts only for this process.
        mProp.setProperty("AppDataPath", sValue);
    }

}
