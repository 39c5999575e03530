/*
 * Calls the manager's install methods directly, without Ant, on a fresh example site and checks
 * the schema afterwards. The version argument picks the directory under the tech pack root. The
 * boolean turns off creation of the summary tables in both the three-argument and five-argument
 * forms.
 */
package com.valvalia.pm.vmm.service.techpack.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.valvalia.pm.vmm.ExampleSite;

public class InstallTechPackTest {

    @Test
    public void installsOneTechPackInTheVersionGivenWithoutSummaries() throws Exception {
        ExampleSite site = new ExampleSite();
        // a version other than the default 1.0 names the directory
        Files.move(new File(site.tpRoot(), "gprs/1.0").toPath(), new File(site.tpRoot(), "gprs/1.1").toPath());
        TechPackManagerImpl manager = site.manager();
        assertFalse(manager.isTechPackInstalled("gprs"));

        // Version 1.1 now exists only as a directory name. gprs_ext is not installed, so the
        // catalog query below finds only gprs.
        manager.installTechPack("gprs", "1.1", false);

        assertTrue(manager.isTechPackInstalled("gprs"));
        // the release is the one its main.xml gives
        assertEquals(Arrays.asList("gprs 1.0"), site.column(
                "select tpmname || ' ' || valvalia_release from vmm_catalog where uninstalled_flag = 'N' and tpmname like 'gprs%'"));
        assertEquals(1, site.count("select count(*) from all_tables where table_name = 'MTP3_DPC_TAB'"));
        // the install's default is to create the summaries; the flag turns it off
        assertEquals(0, site.count("select count(*) from all_tables where table_name like 'MTP3_DPC_%SM'"));
    }

    @Test
    public void theFiveArgumentInstallTakesTheSummariesFlag() throws Exception {
        ExampleSite site = new ExampleSite();

        // The trailing false is the summaries flag. The middle false and "DWM" are passed through,
        // and nothing here checks their effect.
        site.manager().installTechPack("gprs", "1.0", false, "DWM", false);

        assertEquals(1, site.count("select count(*) from all_tables where table_name = 'MTP3_DPC_TAB'"));
        // No table matches MTP3_DPC_%SM, a pattern that covers the DSM, WSM and MSM summary tables
        // that the Ant install creates.
        assertEquals(0, site.count("select count(*) from all_tables where table_name like 'MTP3_DPC_%SM'"));
    }
}
