/*
 * Builds a default loader configuration as a Properties map. Its keys are short names, and each
 * value is already a complete "key=value" line ready to be written out, such as
 * "com.valvalia.logname=<loader>.log" under the key log_name.
 */
package com.valvalia.pm.vmm.ui;

import java.util.Properties;
import java.util.TimeZone;

/**
 * Utility class for generating default properties for a loader.
 */
public class LoaderConfigPropertityUtil
{

    /**
     * Returns a <code>Properties</code> object pre-populated with suggested values for the 
     * given parameters.
     * 
     * @return the populated properties
     */
    public static Properties getLoaderConfigProperties(String loader,
                                                       String errorActionType,
                                                       String wmcRoot,
                                                       String dataSourceName,
                                                       String dataSourceVersion)
    {
        Properties props = new Properties();
        props.setProperty("datasource_name",
                          "com.valvalia.datasource.name=" + dataSourceName);
        props.setProperty("datasource_version",
                          "com.valvalia.datasource.version=" + dataSourceVersion);
        // The spool path is wmcRoot/var/loader/spool/<loader>/<version>, with each whitespace
        // character of the version turned into an underscore; for example, "5.1 SP2" becomes
        // "5.1_SP2". dataSourceVersion must not be null, because replaceAll is called on it.
        props.setProperty("dir_path", "com.valvalia.dirPath=" + wmcRoot
                + "/var/loader/spool/" + loader + "/"
                + dataSourceVersion.replaceAll("\\s", "_"));
        // Takes the ID of the JVM's default time zone, so the value depends on the machine that
        // runs the method.
        props.setProperty("time_zone", "com.valvalia.timezone="
                + TimeZone.getDefault().getID());
        props.setProperty("error_action_type", "com.valvalia.errorActionType="
                + errorActionType);
        props.setProperty("log_name", "com.valvalia.logname=" + loader + ".log");
        props.setProperty("rehoming_log_name", "com.valvalia.rehominglog="
                + loader + "_rehoming.log");
        props.setProperty("rehoming_log_maxsize",
                          "com.valvalia.rehominglogmaxsize=1048576");
        props.setProperty("rehoming_config", "com.valvalia.rehomingconfig="
                + System.getProperty("virtuo.home")
                + "/conf/loader/"
                + loader
                + "_rehoming.properties");
        return props;
    }

}
