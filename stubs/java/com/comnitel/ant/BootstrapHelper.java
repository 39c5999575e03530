/*
 * Stand-in for the platform's Ant bootstrap task (com.comnitel.ant), which is not available.
 * It reads the Ant property com.comnitel.config.root, a directory (relative to the project's
 * base directory), and makes it the process-wide configuration root (see
 * ConfigurationManagerFactory: ROOT/TYPE/NAME.properties). The initial property set,
 * ROOT/init.properties if there is one, is copied into the project. A root that is unset or does
 * not exist (such as the logical name "moduleInventory" that nested tasks are given) is no error:
 * the configuration already in place, if any, stays.
 */
package com.comnitel.ant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

import com.comnitel.config.ConfigurationManagerFactory;

public class BootstrapHelper extends Task {
    public static final String CONFIG_ROOT = "com.comnitel.config.root";
    private static final String INITIAL_PROPERTIES = "init.properties";

    public void execute() throws BuildException {
        Project project = getProject();
        String value = project == null ? null : project.getProperty(CONFIG_ROOT);
        File root = value == null ? null : project.resolveFile(value);
        if (root == null || !root.isDirectory()) {
            log("No configuration root directory \"" + value + "\"", Project.MSG_VERBOSE);
            return;
        }
        ConfigurationManagerFactory.initialise(root);

        File initial = new File(root, INITIAL_PROPERTIES);
        if (initial.isFile()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(initial)) {
                properties.load(in);
            } catch (IOException e) {
                throw new BuildException("Cannot read " + initial, e);
            }
            for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                project.setProperty((String) entry.getKey(), (String) entry.getValue());
            }
        }
    }
}
