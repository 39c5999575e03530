/*
 * Tests deleting tech packs through the manager of an example site. A tech pack that was installed
 * and then uninstalled is deleted along with its database objects, catalog rows and archived
 * objects, and the deletion leaves one audit message per tech pack. An installed or unknown name
 * is refused, and the refusal leaves the schema unchanged but still writes an audit row. Each test
 * builds its own site and judges the outcome only by counting rows in the schema afterwards.
 */
package com.valvalia.pm.vmm.service.techpack.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

import com.valvalia.pm.vmm.ExampleSite;

public class DeleteTechPackTest {

    /** The tables, views and sequences of the example tech packs */
    private static final String OBJECTS = "select count(*) from (select table_name name from all_tables"
            + " union all select view_name from all_views union all select sequence_name from user_sequences)"
            + " where name like 'NC_%' or name like 'MTP3%'";

    @Test
    public void deletesTheUninstalledExample() throws Exception {
        ExampleSite site = new ExampleSite();
        site.ant("install");
        site.ant("uninstall");

        // Both example tech packs are deleted. The audit assertion below orders by tpmname, so the
        // order of these two calls does not affect it.
        site.manager().deleteTechPack("gprs_ext");
        site.manager().deleteTechPack("gprs");

        assertEquals(0, site.count(OBJECTS));
        assertEquals(0, site.count("select count(*) from vmm_catalog where tpmname like 'gprs%'"));
        assertEquals(0, site.count("select count(*) from vmm_archive_object"));
        // The substring cuts each message just before ' in ', which drops the timing tail. For
        // example, 'Tech pack gprs deleted in N seconds' becomes 'Tech pack gprs deleted'.
        assertEquals(Arrays.asList("Tech pack gprs deleted", "Tech pack gprs_ext deleted"), site.column(
                "select substr(message, 1, instr(message, ' in ') - 1) from vmm_audit_log order by tpmname"));
    }

    @Test
    public void refusesAnInstalledTechPackAndAnUnknownOne() throws Exception {
        ExampleSite site = new ExampleSite();
        site.ant("install");
        // The counts are taken before the refused calls so that they can be compared afterwards.
        int objects = site.count(OBJECTS);
        int archived = site.count("select count(*) from vmm_archive_object");

        assertRefused(site, "gprs", "Unable to delete techpack name=gprs. Reason: Tech pack gprs is installed;"
                + " uninstall it before deleting it");
        assertRefused(site, "nosuch", "Unable to delete techpack name=nosuch. Reason: Tech pack nosuch does not exist");

        assertEquals(objects, site.count(OBJECTS));
        assertEquals(archived, site.count("select count(*) from vmm_archive_object"));
        // Both catalog rows still read as installed after the refusals.
        assertEquals(2, site.count("select count(*) from vmm_catalog where tpmname like 'gprs%' and uninstalled_flag = 'N'"));
        // Each refusal, even for an unknown name, writes a failure row under the name that was
        // asked for.
        assertEquals(Arrays.asList("gprs", "nosuch"), site.column(
                "select tpmname from vmm_audit_log where message like 'Delete of tech pack % failed.%' order by tpmname"));
    }

    /**
     * Expects the deletion to throw BuildException and compares the whole message, so any change
     * in the wording of a refusal fails the test.
     */
    private static void assertRefused(ExampleSite site, String name, String message) {
        assertEquals(message, assertThrows(BuildException.class, () -> site.manager().deleteTechPack(name)).getMessage());
    }
}
