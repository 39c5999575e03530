/*
 * Stand-in for the platform configuration SPI (com.comnitel.config), which is not available.
 */
package com.comnitel.config.spi;

public interface ConfigurationManager {
    /**
     * Gives the configuration of the given type and name, or null if there is none.
     */
    Object lookup(String type, String name) throws Exception;
}
