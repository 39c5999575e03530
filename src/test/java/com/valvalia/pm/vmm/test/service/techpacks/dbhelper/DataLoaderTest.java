/*
 * Runs the JUnit 3 DataLoader suite against the installed example, handing it the site's URL
 * through a system property. It then checks the rows left in the entity tables and the traffic
 * table.
 */
package com.valvalia.pm.vmm.test.service.techpacks.dbhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valvalia.pm.vmm.ExampleSite;
import com.watchmark.common.testutil.DBTestCase;

public class DataLoaderTest {

    @Test
    public void fillsTheEntityAndTrafficTablesOfTheInstalledExample() throws Exception {
        ExampleSite site = new ExampleSite();
        site.ant("install");
        // The property is set only around the suite run and cleared in finally, so it cannot leak
        // into later tests in the same JVM.
        System.setProperty(DBTestCase.URL_PROPERTY, site.url);
        try {
            // The text runner returns the result of the whole suite, and this assertion passes
            // only if every DataLoader test passed.
            assertTrue(junit.textui.TestRunner.run(new junit.framework.TestSuite(DataLoader.class)).wasSuccessful());
        } finally {
            System.clearProperty(DBTestCase.URL_PROPERTY);
        }

        String huawei = "(select vendor_id from wm_vendor where vendor_name = 'Huawei')";
        assertEquals(10, site.count("select count(*) from NC_GGSN where vendor_id = " + huawei));
        assertEquals(10, site.count("select count(*) from NC_MTP3_LINKPOINT where vendor_id = " + huawei));
        // each of the 10 link points every 30 minutes for the day before 13 December 2009
        assertEquals(10, site.count("select count(distinct linkpoint_fdn) from MTP3_DPC_TAB"));
        // The count is 10 link points times 48 half-hour periods, which gives 480.
        assertEquals(480, site.count("select count(*) from MTP3_DPC_TAB where tstamp >= timestamp '2009-12-12 00:00:00'"
                + " and tstamp < timestamp '2009-12-14 00:00:00' and msu_sent is not null"));
    }
}
