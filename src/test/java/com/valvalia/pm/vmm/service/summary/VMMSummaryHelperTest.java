/*
 * Checks how VMMSummaryHelper names summary fields and summary tables from a rate, and that it
 * refuses an empty rate.
 */
package com.valvalia.pm.vmm.service.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Properties;

import org.junit.Test;

public class VMMSummaryHelperTest {

    @Test
    public void namesSummaryFieldsAndTablesByRate() {
        Properties override = new Properties();
        override.setProperty("name", "MSU_Out");
        override.setProperty("aggregator", "S");
        // the aggregator prefixes the name as overridden
        assertEquals("Huawei.daily.S_MSU_Out", VMMSummaryHelper.buildSummaryFieldName("Huawei.MSU_Sent", "daily", override));
        // raw names carry no interval
        assertEquals("Huawei.MSU_Sent", VMMSummaryHelper.buildSummaryFieldName("Huawei.daily.MSU_Sent", "raw", null));

        // The _TAB table becomes _DSM for the daily rate, and for RAW a summary name maps back to
        // _TAB, so the rate's case does not matter.
        assertEquals("MTP3_DPC_DSM", VMMSummaryHelper.buildSummaryTableName("MTP3_DPC_TAB", "daily"));
        assertEquals("MTP3_DPC_TAB", VMMSummaryHelper.buildSummaryTableName("MTP3_DPC_DSM", "RAW"));

        // An empty rate has no name and throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> VMMSummaryHelper.buildSummaryFieldName("Huawei.MSU_Sent", "", null));
    }
}
