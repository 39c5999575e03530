/*
 * Stand-in for the platform's properties configuration (com.comnitel.config), which is not
 * available: the properties read from one URL.
 */
package com.comnitel.config.url;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class URLPropertiesConfiguration {
    private final Properties properties = new Properties();

    public URLPropertiesConfiguration(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            properties.load(in);
        }
    }

    public Properties getProperties() {
        return properties;
    }
}
