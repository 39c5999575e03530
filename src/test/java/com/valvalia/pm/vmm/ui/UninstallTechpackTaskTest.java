/*
 * Checks uninstalling the example, both through Ant and through an UninstallTechpackTask
 * configured by hand, including refusals and the lock shared between processes. The lock test
 * starts a second JVM that runs this class's main. That process takes an operating-system lock on
 * the site's vmm.lock and prints 'locked'. The test waits for that line before calling the tasks,
 * and destroys the process afterwards to free the lock.
 */
package com.valvalia.pm.vmm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Test;

import com.valvalia.pm.vmm.ExampleSite;

public class UninstallTechpackTaskTest {

    @Test
    public void uninstallsTheExampleTechPacksAsAntDoes() throws Exception {
        ExampleSite site = new ExampleSite();
        site.ant("install");
        assertTrue(site.manager().isTechPackInstalled("gprs"));

        site.ant("uninstall");

        assertFalse(site.manager().isTechPackInstalled("gprs"));
        // Uninstalling keeps the catalog rows and flags them Y; only deletion removes them.
        assertEquals(Arrays.asList("Y", "Y"), site.column(
                "select uninstalled_flag from vmm_catalog where tpmname like 'gprs%' order by tpmname"));
        // Only the SYSTEM entity and the Generic technology remain, and no field definition is
        // left pointing at a removed entity.
        assertEquals(Arrays.asList("SYSTEM"), site.column("select entity_name from wmn_entity"));
        assertEquals(Arrays.asList("Generic"), site.column("select tech_name from wmd_technology"));
        assertEquals(0, site.count("select count(*) from wmd_dict_table where table_name not like 'SYSTEM%'"));
        assertEquals(0, site.count("select count(*) from wmd_field_def where entity_id not in"
                + " (select entity_id from wmn_entity)"));
        assertEquals(2, site.count("select count(*) from vmm_audit_log where message like 'Uninstall of tech pack % started'"));
        assertEquals(Arrays.asList("gprs", "gprs_ext"), site.column(
                "select tpmname from vmm_audit_log where message like 'Tech pack % uninstalled in % seconds' order by tpmname"));
        List<String> importer = Files.readAllLines(new File(site.dir, "wmc/var/vmm/dd_importer.log").toPath());
        // The last line of the dictionary importer log ends with ' disable'.
        assertTrue(importer.get(importer.size() - 1).endsWith(" disable"));
    }

    @Test
    public void refusesATechPackOthersRequireAndAnUnknownOne() throws Exception {
        ExampleSite site = new ExampleSite();
        site.ant("install");

        // gprs_ext depends on gprs, so gprs is refused, and its GGSN entity stays.
        assertRefused(site, "gprs", "Unable to uninstall techpack name=gprs. Reason: Cannot remove tech pack."
                + " It has dependent tech packs: gprs_ext", false);
        assertEquals("N", site.column("select uninstalled_flag from vmm_catalog where tpmname = 'gprs'").get(0));
        assertEquals(1, site.count("select count(*) from wmn_entity where entity_name = 'GGSN'"));
        assertEquals(1, site.count("select count(*) from vmm_audit_log where tpmname = 'gprs'"
                + " and message = 'Cannot uninstall tech pack gprs, other tech packs depend on it: gprs_ext'"));

        assertRefused(site, "nosuch", "Unable to uninstall techpack name=nosuch. Reason: Tech Pack nosuch does not exist", false);
        assertEquals(1, site.count("select count(*) from vmm_audit_log where tpmname = 'nosuch'"
                + " and message = 'Uninstall of tech pack nosuch failed. Tech pack does not exist.'"));
    }

    @Test
    public void noTaskRunsWhileAnotherProcessHoldsTheLock() throws Exception {
        ExampleSite site = new ExampleSite();
        site.ant("install");
        // The child JVM runs main below with the path of the lock file, using this JVM's java
        // binary and classpath.
        Process holder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), getClass().getName(),
                new File(site.dir, "wmc/var/vmm/vmm.lock").getPath()).start();
        try {
            // readLine blocks until the child holds the lock, so the calls below cannot run before
            // the child is ready.
            assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
            String busy = "Another tech pack operation holds the lock; try again when it has finished.";
            // even an uninstall that ignores its dependants, as an upgrade's does
            assertRefused(site, "gprs", busy, true);
            // The Ant install is refused with the same message.
            assertEquals(busy, assertThrows(BuildException.class, () -> site.ant("install")).getMessage());
        } finally {
            // Destroying the child ends its process, which releases the operating-system lock.
            holder.destroy();
        }
        // Nothing was uninstalled while the lock was held.
        assertEquals(Arrays.asList("N", "N"), site.column(
                "select uninstalled_flag from vmm_catalog where tpmname like 'gprs%' order by tpmname"));
    }

    /** Holds the lock on the file it is given until its input ends. */
    public static void main(String[] args) throws Exception {
        // Try-with-resources closes the lock and then the channel, which releases the lock once
        // read returns.
        try (FileChannel channel = new RandomAccessFile(args[0], "rw").getChannel(); FileLock lock = channel.lock()) {
            System.out.println("locked");
            // Blocks until a byte arrives or the input ends. The parent never writes, so the lock
            // is held until the process is destroyed.
            System.in.read();
        }
    }

    /**
     * Builds the task with a bare Ant project, the site's URL and tech pack root, and the given
     * name and flag. It runs the task, expects a BuildException, and compares the whole message.
     */
    private static void assertRefused(ExampleSite site, String name, String message, boolean ignoreDependants) {
        UninstallTechpackTask task = new UninstallTechpackTask();
        task.setProject(new Project());
        task.setDbConnection(site.url);
        task.setTPRoot(site.tpRoot().getPath());
        task.setTechPackName(name);
        task.setIgnoreDependants(ignoreDependants);
        assertEquals(message, assertThrows(BuildException.class, task::execute).getMessage());
    }
}
