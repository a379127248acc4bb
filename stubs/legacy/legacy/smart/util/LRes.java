// Stands in for the maker's shared library (legacy.smart): localized UI strings.
package legacy.smart.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** UI strings from the classpath bundle language/strings.properties, loaded on first use. */
public class LRes {

    private static final String BUNDLE = "language.strings";
    private static Locale locale;
    private static ResourceBundle bundle;

    /** Selects the language of later lookups (language/strings_xx.properties when present, else the English base). */
    public static synchronized void setLocale(Locale l) {
        locale = l;
        bundle = null;
    }

    private static synchronized ResourceBundle bundle() {
        if (bundle == null) {
            try {
                bundle = ResourceBundle.getBundle(BUNDLE, locale != null ? locale : Locale.getDefault(), LRes.class.getClassLoader());
            } catch (MissingResourceException e) {
                return null;
            }
        }
        return bundle;
    }

    /** The text for key; the key itself when the bundle or the key is missing. */
    public static String getString(String key) {
        ResourceBundle b = bundle();
        if (b == null || key == null || !b.containsKey(key)) {
            return key;
        }
        return b.getString(key);
    }
}
