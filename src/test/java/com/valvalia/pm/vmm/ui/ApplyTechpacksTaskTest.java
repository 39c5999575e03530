/*
 * Runs the Ant install target of the example site and checks what the apply task leaves in the
 * catalog, the entity model, the schema and the audit log. Besides the successful install of gprs
 * and gprs_ext, the tests edit site files before running Ant: the module list, main.xml, loadmap
 * files and build.xml. These edits force failures in module lookup, dependency checks,
 * verification and tablespace settings. Each failure test then checks that no catalog row was
 * written for the modules it tried.
 */
package com.valvalia.pm.vmm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

import com.valvalia.pm.vmm.ExampleSite;

public class ApplyTechpacksTaskTest {

    @Test
    public void installsTheExampleTechPacksAsAntDoes() throws Exception {
        ExampleSite site = new ExampleSite();
        site.ant("install");

        // One Ant run installs both tech packs of the example.
        assertEquals(Arrays.asList("gprs", "gprs_ext"), site.column(
                "select tpmname from vmm_catalog where uninstalled_flag = 'N' and tpmname like 'gprs%' order by tpmname"));
        assertEquals(Arrays.asList("GGSN", "GTP_Path", "MTP3_LinkPoint"), site.column(
                "select entity_name from wmn_entity where entity_name != 'SYSTEM' order by entity_name"));
        // each EntityContext of an entity links it in its context
        assertEquals(Arrays.asList("GPRS_Network", "SS7_Network"), site.column("select c.context_name"
                + " from wmn_entity_context ec, wmn_context c, wmn_entity e where ec.context_id = c.context_id"
                + " and ec.entity_id = e.entity_id and e.entity_name = 'MTP3_LinkPoint' order by 1"));
        assertEquals(1, site.count("select count(*) from vmm_tp_dependency d, vmm_catalog c"
                + " where d.tp_id = c.tp_id and c.tpmname = 'gprs_ext'"));
        // The base traffic table and its three summary tables each get a table and a view named
        // with the suffix _V.
        for (String table : new String[] {"MTP3_DPC_TAB", "MTP3_DPC_DSM", "MTP3_DPC_WSM", "MTP3_DPC_MSM"}) {
            assertEquals(table, 1, site.count("select count(*) from all_tables where table_name = ?", table));
            assertEquals(table, 1, site.count("select count(*) from all_views where view_name = ?", table + "_V"));
        }
        // gprs_ext extends the traffic table of gprs with its counter, and its view shows it
        assertEquals(Arrays.asList("LINKPOINT_FDN", "INSTANCE_ID", "TSTAMP", "MSU_SENT", "MSU_RECEIVED", "MSU_RETRANSMITTED"),
                site.column("select column_name from user_tab_columns where table_name = 'MTP3_DPC_TAB' order by column_id"));
        // The view lists exactly the table's columns, in the same order, including the column that
        // gprs_ext added.
        assertEquals(site.column("select column_name from user_tab_columns where table_name = 'MTP3_DPC_TAB' order by column_id"),
                site.column("select column_name from user_tab_columns where table_name = 'MTP3_DPC_TAB_V' order by column_id"));
        // the counts are of committed rows: NC_GTP_PATH and its busy hour tables, and Path_Name
        assertEquals(1, site.count("select count(*) from vmm_audit_log where tpmname = 'gprs_ext'"
                + " and message like 'Tech pack gprs_ext installed: 4 tables and 1 columns in % seconds'"));
    }

    @Test
    public void aListNamingAMissingModuleFailsAndInstallsNothing() throws Exception {
        ExampleSite site = new ExampleSite();
        // new_techpacks under the tech pack root lists the modules to install, one 'name version'
        // per line. nosuch has no directory.
        writeList(site, "gprs 1.0\nnosuch 1.0\n");

        BuildException e = assertThrows(BuildException.class, () -> site.ant("install"));

        File missing = new File(site.tpRoot(), "nosuch/1.0");
        // The path in the message is nosuch/1.0 under the tech pack root, so each module lives in
        // a directory named name/version.
        assertEquals("Error while processing modules. Reason: Could not find directory " + missing
                + " for module nosuch 1.0", e.getMessage());
        // every module is verified before any is installed
        assertEquals(0, site.count("select count(*) from vmm_catalog where tpmname in ('gprs', 'nosuch')"));
        // the only audit row is the failure, logged before the tech pack's name is known
        assertEquals(Arrays.asList("Installation of tech pack null failed. The following Exception was thrown: Could not find"
                + " directory " + missing + " for module nosuch 1.0"), site.column(
                "select message from vmm_audit_log where tpmname is null and tp_release is null"));
        // There is no other audit row, not even a start row for gprs.
        assertEquals(1, site.count("select count(*) from vmm_audit_log"));
    }

    @Test
    public void refusesATechPackWhoseRequiredModuleIsNotInstalled() throws Exception {
        ExampleSite site = new ExampleSite();
        // Only gprs_ext is listed, so gprs, which it requires, is never installed.
        writeList(site, "gprs_ext 1.0\n");

        BuildException e = assertThrows(BuildException.class, () -> site.ant("install"));

        assertTrue(e.getMessage(), e.getMessage().startsWith(
                "Error while processing modules. Reason: Could not install module gprs_ext 1.0"));
        assertEquals(1, site.count("select count(*) from vmm_audit_log where tpmname = 'gprs_ext' and message like"
                + " '%The following tech packs or compatible techpacks must be applied first: gprs version 1.0'"));
        assertEquals(0, site.count("select count(*) from vmm_catalog where tpmname = 'gprs_ext'"));
        // Neither the extension's entity nor its tables exist, which shows the refusal comes
        // before any schema change.
        assertEquals(0, site.count("select count(*) from wmn_entity where entity_name = 'GTP_Path'"));
        assertEquals(0, site.count("select count(*) from all_tables where table_name like 'NC_GTP_PATH%'"));

        // installed, but not in the release required
        writeList(site, "gprs 1.0\n");
        // gprs 1.0 is now installed. The edit below makes gprs_ext require release 2.0 of it
        // instead.
        site.ant("install");
        File main = new File(site.tpRoot(), "gprs_ext/1.0/metalayer/main.xml");
        Files.write(main.toPath(), new String(Files.readAllBytes(main.toPath()), "UTF-8")
                .replace("release=\"1.0\">gprs", "release=\"2.0\">gprs").getBytes("UTF-8"));
        writeList(site, "gprs_ext 1.0\n");
        assertThrows(BuildException.class, () -> site.ant("install"));
        // The required release in the message comes from the edited main.xml.
        assertEquals(1, site.count("select count(*) from vmm_audit_log where tpmname = 'gprs_ext' and message like"
                + " '%must be applied first: gprs version 2.0'"));
        assertEquals(0, site.count("select count(*) from vmm_catalog where tpmname = 'gprs_ext'"));
    }

    @Test
    public void aTechPackWithLoadmapsFailsVerification() throws Exception {
        ExampleSite site = new ExampleSite();
        File loadmap = new File(site.tpRoot(), "gprs/1.0/loadmaps/mtp3");
        loadmap.mkdirs();
        for (String file : new String[] {"datasource_mtp3.xml", "loaderconfiguration_mtp3.xml", "relations_mtp3.xml"}) {
            Files.write(new File(loadmap, file).toPath(), "<DataSource Name=\"mtp3\" Version=\"1.0\"/>".getBytes());
            // a signature file is there, but no key to check it against
            Files.write(new File(loadmap, file + ".signature").toPath(), new byte[64]);
        }

        BuildException e = assertThrows(BuildException.class, () -> site.ant("install"));

        // Verification fails before any module is installed, so there are no catalog rows and no
        // MTP3 tables.
        assertEquals("Error while processing modules. Reason: Tech Pack Modules have failed verification", e.getMessage());
        assertEquals(0, site.count("select count(*) from vmm_catalog where tpmname like 'gprs%'"));
        assertTrue(site.column("select table_name from all_tables where table_name like 'MTP3%'").isEmpty());
    }

    /**
     * The install may prompt on System.in, and the timeout turns a hang into a failure.
     */
    @Test(timeout = 60000)
    public void withoutItsTablespaceSettingsATechPackIsInstalledOnlyIfTheUserSaysSo() throws Exception {
        ExampleSite site = new ExampleSite();
        Path build = new File(site.dir, "build.xml").toPath();
        // Switches the first usedefaulttablespaces attribute in build.xml to false, so the task
        // needs per-tech-pack settings.
        Files.write(build, new String(Files.readAllBytes(build), "UTF-8")
                .replaceFirst("usedefaulttablespaces=\"true\"", "usedefaulttablespaces=\"false\"").getBytes("UTF-8"));
        File settings = new File(site.dir, "wmc/conf/vmm/tablespace_gprs_1.0.properties");
        // With the gprs 1.0 settings file removed, the task must ask before it goes on.
        settings.delete();
        InputStream in = System.in;
        // Empty input gives no answer, so the install is refused. The original System.in is
        // restored in finally.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            BuildException e = assertThrows(BuildException.class, () -> site.ant("install"));
            // The refusal names the missing settings file by its absolute path.
            assertTrue(e.getMessage(), e.getMessage().contains(settings.getAbsolutePath()));
        } finally {
            System.setIn(in);
        }
        assertEquals(0, site.count("select count(*) from vmm_catalog where tpmname like 'gprs%'"));
    }

    /**
     * Overwrites the module list that the next Ant install reads, which sits directly under the
     * tech pack root.
     */
    private static void writeList(ExampleSite site, String lines) throws Exception {
        Files.write(new File(site.tpRoot(), "new_techpacks").toPath(), lines.getBytes());
    }
}
