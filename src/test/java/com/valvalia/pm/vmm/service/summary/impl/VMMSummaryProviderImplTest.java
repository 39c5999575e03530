/*
 * Integration tests of the summary provider on an example site installed through its Ant install
 * target: creating user-defined summaries, listing their columns and source tables, deleting
 * summaries with their dictionary rows, and refusing KPIs that are already summarised or tables
 * and KPIs that are unknown. Each test gets a new site, which ExampleSite numbers, so each has its
 * own in-memory database. The provider's connection has auto-commit off, so the tests commit
 * before checking, because the site's counting helpers open connections of their own.
 */
package com.valvalia.pm.vmm.service.summary.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.valvalia.pm.vmm.ExampleSite;
import com.valvalia.pm.vmm.service.summary.KPIDefinition;
import com.valvalia.pm.vmm.service.summary.SummaryDefinition;
import com.valvalia.pm.vmm.service.summary.VMMSummaryProvider;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMSummaryException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMUnknownKPIException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMUnknownTableException;

public class VMMSummaryProviderImplTest {

    private ExampleSite site;
    private Connection conn;
    private VMMSummaryProvider provider;

    /** The example tech packs installed (with MTP3_DPC_DSM, _WSM and _MSM) and a provider on them. */
    @Before
    public void install() throws Exception {
        site = new ExampleSite();
        site.ant("install");
        conn = site.connect();
        conn.setAutoCommit(false);
        provider = new VMMSummaryProviderFactory().createInstance(conn);
    }

    @After
    public void close() throws Exception {
        conn.close();
    }

    /** The hourly KPIs of MTP3_DPC_TAB with the given names, to go into the user-defined summary. */
    private List hourlyKPIs(SummaryDefinition summary, String... names) {
        // Takes the KPIs of a new simple hourly summary of MTP3_DPC_TAB, keeps those with one of
        // the given names in the provider's order, and points each at the given summary's table.
        List kpis = new ArrayList();
        for (Object o : provider.getKPIDefinitions(provider.getNewSimpleSummaryDefinition("MTP3_DPC_TAB", "hourly"))) {
            KPIDefinition kpi = (KPIDefinition) o;
            if (Arrays.asList(names).contains(kpi.getName())) {
                kpi.setTable(summary.getName());
                kpis.add(kpi);
            }
        }
        return kpis;
    }

    /**
     * Adds up the table, its view with the _V suffix and its dictionary row, so 3 means all are
     * present and 0 means all are gone.
     */
    private int objects(String name) throws Exception {
        return site.count("select count(*) from all_tables where table_name = ?", name)
            + site.count("select count(*) from all_views where view_name = ?", name + "_V")
            + site.count("select count(*) from wmd_dict_table where table_name = ?", name);
    }

    /**
     * Counts field definitions in the groups of the four summary rates, hourly to monthly; zero
     * means no summary field is left.
     */
    private int summaryFields() throws Exception {
        return site.count("select count(*) from wmd_field_def f, wmd_field_group g where f.field_group_id = g.field_group_id"
            + " and g.field_group_short in ('HSM', 'DSM', 'WSM', 'MSM')");
    }

    @Test
    public void createsListsAndDeletesSummariesOfTheInstalledExample() throws Exception {
        // The user-defined hourly summary MTP3_DPC_MSU gets the table MTP3_DPC_MSU_HSM, which is
        // checked below.
        SummaryDefinition msu = provider.getNewUserDefinedSummaryDefinition("MTP3_DPC_MSU", "MTP3_LinkPoint", "hourly");
        provider.createSummary(msu, hourlyKPIs(msu, "MSU_Sent", "MSU_Received"));
        // Committed so that the counts, made on other connections, see the new rows.
        conn.commit();

        for (String name : new String[] {"MTP3_DPC_DSM", "MTP3_DPC_WSM", "MTP3_DPC_MSU_HSM"}) {
            assertEquals(name, 3, objects(name));
        }
        // the install made the summaries with gprs, before gprs_ext added its peg to the table
        assertEquals(Arrays.asList("MSU_RECEIVED", "MSU_SENT"), sorted(provider.getSummaryColumns("MTP3_DPC_WSM").keySet()));
        assertEquals(Arrays.asList("MSU_RECEIVED", "MSU_SENT"), sorted(provider.getSummaryColumns("MTP3_DPC_MSU_HSM").keySet()));
        // the weekly summary is built from the daily one: its columns from the daily columns, which
        // are already widened for sums and are not widened again
        assertEquals("MTP3_DPC_DSM", provider.retrieveSourceTable("MTP3_DPC_WSM"));
        assertEquals(Arrays.asList("&Huawei.daily.MSU_Sent"), site.column("select s.name from wmd_summary_column c,"
            + " wmd_dict_name s, wmd_dict_name t where c.source_field_id = s.field_id and c.target_field_id = t.field_id"
            + " and t.name = '&Huawei.weekly.MSU_Sent'"));
        // The column is named by the uuid mapped to the raw MSU_Sent field, and has precision 15
        // in both the daily and weekly tables.
        assertEquals(Arrays.asList(15, 15), site.column("select data_precision from user_tab_columns"
            + " where table_name in ('MTP3_DPC_DSM', 'MTP3_DPC_WSM') and column_name = ?",
            site.column("select uuid from vmm_tp_field_mapping where field_id = (select field_id from wmd_dict_name"
                + " where name = '&Huawei.MSU_Sent')").get(0)));

        // Deleted from the coarsest rate down, so the weekly summary, built from the daily one,
        // goes before it.
        for (String rate : new String[] {"monthly", "weekly", "daily"}) {
            provider.deleteSummary("MTP3_DPC", rate);
        }
        provider.deleteSummary("MTP3_DPC_MSU", "hourly");
        conn.commit();
        for (String name : new String[] {"MTP3_DPC_DSM", "MTP3_DPC_WSM", "MTP3_DPC_MSM", "MTP3_DPC_MSU_HSM"}) {
            assertEquals(name, 0, objects(name));
        }
        assertEquals(0, summaryFields());
        // Deleting summaries also empties their dependency and column mapping rows.
        assertEquals(0, site.count("select count(*) from wmd_summary_dep"));
        assertEquals(0, site.count("select count(*) from wmd_summary_column"));
    }

    @Test
    public void aKPIAlreadySummarisedIsNotAddedAgain() throws Exception {
        SummaryDefinition sent = provider.getNewUserDefinedSummaryDefinition("MTP3_DPC_SENT", "MTP3_LinkPoint", "hourly");
        provider.createSummary(sent, hourlyKPIs(sent, "MSU_Sent"));
        SummaryDefinition msu = provider.getNewUserDefinedSummaryDefinition("MTP3_DPC_MSU", "MTP3_LinkPoint", "hourly");
        List kpis = hourlyKPIs(msu, "MSU_Sent", "MSU_Received");
        provider.createSummary(msu, kpis);
        conn.commit();
        // The list passed in lost MSU_Sent, which the SENT summary already holds, so createSummary
        // changes its argument.
        assertEquals(1, kpis.size());
        assertEquals(Arrays.asList("MSU_RECEIVED"), sorted(provider.getSummaryColumns("MTP3_DPC_MSU_HSM").keySet()));
        // MSU_Sent still has a single hourly dictionary name, the one made for the SENT summary.
        assertEquals(1, site.count("select count(*) from wmd_dict_name where name = '&Huawei.hourly.MSU_Sent'"));

        // the install's daily summary has every daily KPI of the table: nothing is left to summarise
        SummaryDefinition daily = provider.getNewUserDefinedSummaryDefinition("MTP3_DPC_MSU", "MTP3_LinkPoint", "daily");
        // Every daily KPI of the table is already in the install's daily summary, so the call
        // throws VMMSummaryException.
        String message = assertThrows(VMMSummaryException.class, () -> provider.createSummary(daily,
            provider.getKPIDefinitions(provider.getNewSimpleSummaryDefinition("MTP3_DPC_TAB", "daily")))).getMessage();
        assertTrue(message, message.contains("kpis are used in other summaries"));
    }

    @Test
    public void aSummaryOfAnUnknownTableOrKPIIsRefused() throws Exception {
        // MTP3_DPD_TAB has no table definition, and with a null KPI list the call still fails with
        // VMMUnknownTableException.
        String message = assertThrows(VMMUnknownTableException.class,
            () -> provider.createSummary("MTP3_DPD_TAB", "daily", null)).getMessage();
        assertTrue(message, message.contains("no table definition found for: MTP3_DPD_TAB"));
        message = assertThrows(VMMUnknownKPIException.class,
            () -> provider.getExistingKPIDefinition("MTP3_LinkPoint", "Huawei.MSU_Lost")).getMessage();
        assertTrue(message, message.contains("Huawei.MSU_Lost"));
    }

    /**
     * Copies and sorts the keys so the assertions do not depend on the map's iteration order.
     */
    private static List sorted(java.util.Collection values) {
        List list = new ArrayList(values);
        Collections.sort(list);
        return list;
    }
}
