import com.valvalia.pm.vmm.service.summary.KPIDefinition;
import com.valvalia.pm.vmm.service.summary.SummaryDefinition;
import com.valvalia.pm.vmm.service.summary.VMMSummaryHelper;
import com.valvalia.pm.vmm.service.summary.VMMSummaryProvider;
import com.valvalia.pm.vmm.service.summary.impl.VMMSummaryProviderFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Example of the library calls of the summary provider. Run it from the project root, on a database
 * where the example tech packs are installed (Ant target install, see the README):
 *
 *   java -cp "target/classes:target/lib/*" examples/SummaryExample.java URL
 *
 * The install made the daily, weekly and monthly summaries of MTP3_DPC_TAB. The example deletes
 * them, makes a daily summary of the table and a weekly one of the daily summary, and a user-defined
 * hourly summary of two of the table's KPIs; it lists their columns, prints the names that
 * VMMSummaryHelper builds for one KPI, and deletes the three summaries with their tables and views.
 */
public class SummaryExample {
    public static void main(String[] args) throws Exception {
        OracleDataSource source = new OracleDataSource();
        source.setURL(args[0]);
        try (Connection conn = source.getConnection()) {
            // the provider works in our transaction: we commit
            conn.setAutoCommit(false);
            VMMSummaryProvider provider = new VMMSummaryProviderFactory().createInstance(conn);

            // the install's summaries; the weekly and monthly ones are built from the daily one
            for (String rate : new String[] {"monthly", "weekly", "daily"}) {
                provider.deleteSummary("MTP3_DPC", rate);
            }
            conn.commit();

            // The daily summary of MTP3_DPC_TAB is the MTP3_DPC_DSM that the next call builds on,
            // so it has to be made first.
            provider.createSummary("MTP3_DPC_TAB", "daily", null);
            provider.createSummary("MTP3_DPC_DSM", "weekly", null);
            SummaryDefinition msu = provider.getNewUserDefinedSummaryDefinition("MTP3_DPC_MSU", "MTP3_LinkPoint", "hourly");
            List<KPIDefinition> kpis = new ArrayList<KPIDefinition>();
            // The hourly simple definition of the table serves only to list its KPIs; setTable
            // moves the two picked ones into the user-defined summary.
            for (Object o : provider.getKPIDefinitions(provider.getNewSimpleSummaryDefinition("MTP3_DPC_TAB", "hourly"))) {
                KPIDefinition kpi = (KPIDefinition) o;
                if (Arrays.asList("MSU_Sent", "MSU_Received").contains(kpi.getName())) {
                    kpi.setTable(msu.getName());
                    kpis.add(kpi);
                }
            }
            // Committed together with the daily and weekly summaries, in one transaction.
            provider.createSummary(msu, kpis);
            conn.commit();

            // The daily and weekly summaries of MTP3_DPC_TAB, then the user-defined one.
            for (String summary : new String[] {"MTP3_DPC_DSM", "MTP3_DPC_WSM", msu.getName()}) {
                // A null source table marks a user-defined summary.
                String from = provider.retrieveSourceTable(summary);
                System.out.println(summary + " (" + (from == null ? "user-defined" : "from " + from) + ", tablespace "
                    + provider.retrieveTableSpace(summary) + "), column -> physical column:");
                // Copied into a TreeMap so the columns print in key order.
                Map<?, ?> columns = new TreeMap<Object, Object>((Map<?, ?>) provider.getSummaryColumns(summary));
                for (Map.Entry<?, ?> column : columns.entrySet()) {
                    System.out.println("    " + column.getKey() + " -> " + column.getValue());
                }
            }

            String kpi = "Huawei.MSU_Sent";
            Properties average = new Properties();
            // A is the average aggregator code, so the third name is that of an averaged KPI.
            average.setProperty("aggregator", "A");
            System.out.println("Names for " + kpi + ":");
            System.out.println("    daily:             " + VMMSummaryHelper.buildSummaryFieldName(kpi, "daily", null));
            System.out.println("    weekly:            " + VMMSummaryHelper.buildSummaryFieldName(kpi, "weekly", null));
            System.out.println("    daily, average:    " + VMMSummaryHelper.buildSummaryFieldName(kpi, "daily", average));
            System.out.println("    raw:               " + VMMSummaryHelper.buildSummaryFieldName(kpi, "raw", null));
            System.out.println("    its daily table:   " + VMMSummaryHelper.buildSummaryTableName("MTP3_DPC_TAB", "daily"));
            System.out.println("    its raw table:     " + VMMSummaryHelper.buildSummaryTableName("MTP3_DPC_DSM", "raw"));

            // The weekly summary goes before the daily one it is built from; the base name plus
            // the rate selects each summary.
            provider.deleteSummary("MTP3_DPC", "weekly");
            provider.deleteSummary("MTP3_DPC", "daily");
            provider.deleteSummary("MTP3_DPC_MSU", "hourly");
            conn.commit();
            // Both print false once the deletes are committed.
            System.out.println("Deleted; daily summary exists: " + provider.summaryExists("MTP3_DPC", "daily")
                + ", hourly MTP3_DPC_MSU exists: " + provider.summaryExists("MTP3_DPC_MSU", "hourly"));
        }
    }
}
