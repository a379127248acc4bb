/*
 * Stand-in for the maker's legacy.smart.hhr.configuration.ConfigRepository: the product
 * configurations under <AppData>/datalogic-aladdin/assets/data/ConfigRepository/<model>_<release>/.
 */
package legacy.smart.hhr.configuration;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import com.belnozo.model.resource.AppDataProps;

import org.apache.log4j.Category;

public class ConfigRepository {
    private static final Category log = Category.getInstance(ConfigRepository.class.getName());
    private static ConfigRepository instance;
    private final Map<String, Configuration> loaded = new TreeMap<>();

    public static synchronized ConfigRepository get() {
        if (instance == null) {
            instance = new ConfigRepository();
        }
        return instance;
    }

    public static File folder() {
        return new File(AppDataProps.get().getAppDataPath(), "datalogic-aladdin/assets/data/ConfigRepository");
    }

    /** Reads every product configuration of the repository: "<model>_<release>" -> configuration. */
    public synchronized Map<String, Configuration> getRepository() {
        File[] dirs = folder().listFiles(File::isDirectory);
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            int u = dirs[i].getName().lastIndexOf('_');
            if (u > 0) {
                getConfiguration(dirs[i].getName().substring(0, u), dirs[i].getName().substring(u + 1));
            }
        }
        return new TreeMap<>(loaded);
    }

    /** The configuration of a model and release; an empty one when there is no readable file. */
    public synchronized Configuration getConfiguration(String model, String release) {
        String key = model + "_" + release;
        Configuration c = loaded.get(key);
        if (c == null) {
            File f = new File(folder(), key + "/config_" + key + ".xml");
            try {
                c = new Configuration(f);
            } catch (Exception e) {
                log.debug("no configuration " + f + ": " + e.getMessage());
                c = new Configuration();
            }
            loaded.put(key, c);
        }
        return c;
    }
}
