package com.valvalia.pm.vmm.ui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.valvalia.pm.vmm.ExampleSite;

public class ApplyTechpacksTaskTest {

    @Test
    public void installsTheExampleTechPacksAsAntDoes() throws Exception {
        ExampleSite site = new ExampleSite();
        site.ant("install");

        assertEquals(Arrays.asList("gprs", "gprs_ext"), site.column(
                "select tpmname from vmm_catalog where uninstalled_flag = 'N' and tpmname like 'gprs%' order by tpmname"));
        assertEquals(Arrays.asList("GGSN", "GTP_Path", "MTP3_LinkPoint"), site.column(
                "select entity_name from wmn_entity where entity_name != 'SYSTEM' order by entity_name"));
        assertEquals(1, site.count("select count(*) from vmm_tp_dependency d, vmm_catalog c"
                + " where d.tp_id = c.tp_id and c.tpmname = 'gprs_ext'"));
        for (String table : new String[] {"MTP3_DPC_TAB", "MTP3_DPC_DSM", "MTP3_DPC_WSM", "MTP3_DPC_MSM"}) {
            assertEquals(table, 1, site.count("select count(*) from all_tables where table_name = ?", table));
            assertEquals(table, 1, site.count("select count(*) from all_views where view_name = ?", table + "_V"));
        }
        // gprs_ext extends the traffic table of gprs with its counter
        assertEquals(Arrays.asList("LINKPOINT_FDN", "INSTANCE_ID", "TSTAMP", "MSU_SENT", "MSU_RECEIVED", "MSU_RETRANSMITTED"),
                site.column("select column_name from user_tab_columns where table_name = 'MTP3_DPC_TAB' order by column_id"));
        assertEquals(1, site.count("select count(*) from vmm_audit_log where tpmname = 'gprs' and message like '%installed%'"));
    }
}
