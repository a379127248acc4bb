// Stands in for the maker's shared library (legacy.smart): application settings.
package legacy.smart.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Category;

import com.belnozo.model.resource.AppDataProps;

/** Settings from &lt;AppDataPath&gt;/resource/application.properties, read once on first use. */
public class ARes {

    private static final Category log = Category.getInstance(ARes.class.getName());
    private static Properties props;

    private static synchronized Properties props() {
        if (props == null) {
            props = new Properties();
            File f = new File(AppDataProps.get().getAppDataPath(), "resource" + File.separator + "application.properties");
            try (InputStream in = new FileInputStream(f)) {
                props.load(in);
            } catch (Exception e) {
                log.warn("Application settings not read from " + f + ": " + e);
            }
        }
        return props;
    }

    /** The value of key, or null when absent. */
    public static String getString(String key) {
        return props().getProperty(key);
    }

    public static String getString(String key, String def) {
        return props().getProperty(key, def);
    }

    /** The value of key as a decimal int; def when absent or not a number. */
    public static int getInt(String key, int def) {
        try {
            return Integer.parseInt(getString(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String getApplicationName() {
        return getString("applicationName", "");
    }

    public static String getVersion() {
        return getString("version", "");
    }

    public static String getCompanyName() {
        return getString("companyName", "");
    }

    public static String getCompanyNameShort() {
        return getString("companyNameShort", getCompanyName());
    }
}
