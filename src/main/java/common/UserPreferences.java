package common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The signed-in user's preferences, kept as a properties file in the data folder. */
public class UserPreferences {

    private final File file;
    private final Properties properties = new Properties();

    public UserPreferences(File dataFolder) {
        file = new File(dataFolder, "preferences.properties");
        reload();
    }

    public void reload() {
        properties.clear();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
    }
}
