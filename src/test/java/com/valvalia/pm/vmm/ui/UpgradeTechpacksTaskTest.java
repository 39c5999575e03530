/*
 * Runs the Ant upgrade and upgrade-check targets over the installed example, where gprs_ext has a
 * 2.0 release in its directory and the list file upgrade_techpacks names it. The test checks the
 * catalog, the columns, the audit log and the list file. A real upgrade marks release 1.0
 * uninstalled, installs 2.0 and keeps traffic rows, while a check only prints the differences. The
 * refusal tests edit the 2.0 metadata before running Ant, and assertUnchanged shows that 1.0 is
 * still in place. The last test calls postInstall directly on a list file of its own.
 */
package com.valvalia.pm.vmm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

import com.valvalia.pm.vmm.ExampleSite;

public class UpgradeTechpacksTaskTest {

    /**
     * Lists a table's column names in column order. The table name is bound as the parameter and
     * must be uppercase to match the data dictionary.
     */
    private static final String COLUMNS = "select column_name from user_tab_columns where table_name = ? order by column_id";

    @Test
    public void upgradesTheExtensionAsAntDoes() throws Exception {
        ExampleSite site = new ExampleSite();
        site.ant("install");
        // A traffic row inserted before the upgrade shows that data survives it.
        insertTrafficRow(site);

        String log = site.antLog("upgrade");

        // The log names the old release, but the new one is not asserted.
        assertTrue(log, log.contains("Upgrading tech pack gprs_ext from release 1.0 to "));
        assertEquals(Arrays.asList("2.0"), site.column(
                "select tpmversion from vmm_catalog where tpmname = 'gprs_ext' and uninstalled_flag = 'N'"));
        // The old release stays in the catalog, flagged as uninstalled.
        assertEquals(Arrays.asList("1.0"), site.column(
                "select tpmversion from vmm_catalog where tpmname = 'gprs_ext' and uninstalled_flag = 'Y'"));
        // the traffic table keeps its row and gains the new peg; the entity table its new attribute
        assertEquals(Arrays.asList("LINKPOINT_FDN", "INSTANCE_ID", "TSTAMP", "MSU_SENT", "MSU_RECEIVED",
                "MSU_RETRANSMITTED", "MSU_DROPPED"), site.column(COLUMNS, "MTP3_DPC_TAB"));
        assertEquals(Arrays.asList("lp1"), site.column("select linkpoint_fdn from MTP3_DPC_TAB where msu_sent = 10"));
        assertTrue(site.column(COLUMNS, "NC_GTP_PATH").contains("PATH_CAPACITY"));
        // Ordering by log time and then by message keeps the result stable when two rows share a
        // time.
        assertEquals(Arrays.asList("Installation of tech pack gprs_ext started", "Uninstall of tech pack gprs_ext started"),
                site.column("select message from vmm_audit_log where tpmname = 'gprs_ext' and message like '%started'"
                        + " order by log_time, message"));
        // Two completed installs are counted: the first install and the install done by the
        // upgrade.
        assertEquals(2, site.count("select count(*) from vmm_audit_log where tpmname = 'gprs_ext'"
                + " and message like 'Tech pack gprs_ext installed:%'"));
        // the upgraded tech pack was the only line of the list file, which is then removed
        assertFalse(new File(site.tpRoot(), "upgrade_techpacks").exists());
    }

    @Test
    public void checkOnlyPrintsTheDifferenceAndChangesNothing() throws Exception {
        ExampleSite site = new ExampleSite();
        site.ant("install");

        String log = site.antLog("upgrade-check");

        // (?s) lets .* span lines. Each following line carries Ant's [upgradeTechpack] task
        // prefix, so GTP_Path and Path_Capacity must appear on separate prefixed lines after 'New
        // fields:'.
        assertTrue(log, log.matches("(?s).*New fields:\\s*\\[upgradeTechpack\\]\\s*GTP_Path\\s*"
                + "\\[upgradeTechpack\\]\\s*Path_Capacity\\s.*"));
        // the unchanged link and entity of the extension are no difference
        assertTrue(log, log.contains("No new links") && log.contains("No removed links"));
        assertTrue(log, log.contains("No updated entities"));
        assertTrue(log, log.contains("Upgrade check of tech pack gprs_ext from release 1.0 to "));
        assertTrue(log, log.contains(" succeeded"));
        assertUnchanged(site);
        assertEquals(1, site.count("select count(*) from vmm_audit_log where tpmname = 'gprs_ext'"));
        // The check leaves the list file in place, whereas the upgrade removes it.
        assertTrue(new File(site.tpRoot(), "upgrade_techpacks").exists());
    }

    @Test
    public void refusesAnUpgradeThatChangesTechnologyOrVendor() throws Exception {
        ExampleSite site = new ExampleSite();
        site.ant("install");
        Path main = new File(site.tpRoot(), "gprs_ext/2.0/metalayer/main.xml").toPath();
        // Changes both the technology and the vendor in the 2.0 main.xml, so the message must list
        // both changes.
        Files.write(main, new String(Files.readAllBytes(main), "UTF-8").replace("technology=\"GPRS\"", "technology=\"UMTS\"")
                .replace("vendor=\"Huawei\"", "vendor=\"Ericsson\"").getBytes("UTF-8"));

        String message = assertThrows(BuildException.class, () -> site.ant("upgrade")).getMessage();

        assertTrue(message, message.contains("Could not install module gprs_ext 2.0. The upgrade changes the identity"
                + " of the tech pack:\n  technology GPRS -> UMTS\n  vendor Huawei -> Ericsson"));
        assertUnchanged(site);
    }

    @Test
    public void refusesAnUpgradeThatChangesTheIdOfAField() throws Exception {
        ExampleSite site = new ExampleSite();
        site.ant("install");
        Path gtpPath = new File(site.tpRoot(), "gprs_ext/2.0/metalayer/gtp_path.xml").toPath();
        // Gives Path_Name an explicit uuid that the installed release does not have.
        Files.write(gtpPath, new String(Files.readAllBytes(gtpPath), "UTF-8")
                .replace("<Attribute name=\"Path_Name\"", "<Attribute name=\"Path_Name\" uuid=\"PATHNAME1\"").getBytes("UTF-8"));

        String message = assertThrows(BuildException.class, () -> site.ant("upgrade")).getMessage();

        assertTrue(message, message.contains("Field Path_Name of entity GTP_Path may not change:"));
        // The message shows the new id after an arrow.
        assertTrue(message, message.contains("-> PATHNAME1"));
        assertUnchanged(site);
    }

    @Test
    public void onlyTheUpgradedTechPacksLineLeavesTheList() throws Exception {
        File root = Files.createTempDirectory("vmm-list").toFile();
        File list = new File(root, "upgrade_techpacks");
        // The file holds a comment line, the line to remove, and a line for another tech pack
        // whose name begins with gprs_ext.
        Files.write(list.toPath(), "# upgrades\ngprs_ext 2.0\ngprs_ext_more 1.0\n".getBytes());
        UpgradeTechpacksTask task = new UpgradeTechpacksTask();
        task.setTPRoot(root.getPath());
        task.setNewTechpacks("upgrade_techpacks");
        task.setTechPackName("gprs_ext");

        // postInstall is called on its own, without execute and without any database connection.
        task.postInstall();

        // The comment and gprs_ext_more stay, so the match is on the whole name, not on a prefix.
        assertEquals(Arrays.asList("# upgrades", "gprs_ext_more 1.0"), Files.readAllLines(list.toPath()));
    }

    /**
     * Inserts one row with msu_sent 10 under linkpoint_fdn lp1. Try-with-resources closes the
     * connection.
     */
    private static void insertTrafficRow(ExampleSite site) throws Exception {
        try (Connection conn = site.connect()) {
            conn.createStatement().executeUpdate("insert into MTP3_DPC_TAB (linkpoint_fdn, instance_id, tstamp, msu_sent)"
                    + " values ('lp1', 1, current_timestamp, 10)");
        }
    }

    /** gprs_ext 1.0 is still the installed release, with its tables as they were. */
    private static void assertUnchanged(ExampleSite site) throws Exception {
        assertEquals(Arrays.asList("1.0"), site.column("select tpmversion from vmm_catalog where tpmname = 'gprs_ext'"));
        assertEquals("N", site.column("select uninstalled_flag from vmm_catalog where tpmname = 'gprs_ext'").get(0));
        // Neither the new peg nor the new attribute column of release 2.0 has been added.
        assertFalse(site.column(COLUMNS, "MTP3_DPC_TAB").contains("MSU_DROPPED"));
        assertFalse(site.column(COLUMNS, "NC_GTP_PATH").contains("PATH_CAPACITY"));
    }
}
