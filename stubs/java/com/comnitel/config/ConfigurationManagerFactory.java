/*
 * Stand-in for the platform configuration factory (com.comnitel.config), which is not available.
 * The process-wide configuration is a directory, the config root: lookup(type, name) reads
 * ROOT/TYPE/NAME.properties and gives null when that file does not exist. Before a root is set,
 * and for a root that does not exist, every lookup gives null.
 */
package com.comnitel.config;

import java.io.File;

import com.comnitel.config.spi.ConfigurationManager;
import com.comnitel.config.url.URLPropertiesConfiguration;

public class ConfigurationManagerFactory {
    private static ConfigurationManager instance = new DirectoryConfigurationManager(null);

    public static synchronized ConfigurationManager getInstance() {
        return instance;
    }

    /**
     * Makes the given directory the config root of the process (null for none).
     */
    public static synchronized void initialise(File root) {
        instance = new DirectoryConfigurationManager(root);
    }

    private static class DirectoryConfigurationManager implements ConfigurationManager {
        private final File root;

        DirectoryConfigurationManager(File root) {
            this.root = root;
        }

        public Object lookup(String type, String name) throws Exception {
            if (root == null || type == null || name == null) {
                return null;
            }
            File file = new File(new File(root, type), name + ".properties");
            if (!file.isFile()) {
                return null;
            }
            return new URLPropertiesConfiguration(file.toURI().toURL());
        }
    }
}
