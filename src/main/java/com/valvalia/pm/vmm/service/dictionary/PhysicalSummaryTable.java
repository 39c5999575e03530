/*
 * Builds the physical Relation for a SummaryTable and configures its partitioning from VMMConfig
 * according to the summary rate. The constructor passes the rate, a "summary" label and a type
 * name of "sSUM" plus the capitalized rate text to PartitionedTable, then applies the retention,
 * past, future and period settings that belong to that rate. getRelation then delegates to the
 * wrapped SummaryTable in a fixed order to add keys, templates, tablespace, partitioning and data
 * columns.
 */
package com.valvalia.pm.vmm.service.dictionary;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.ui.VMMConfig;
import com.valvalia.vmm.dbservice.object.Relation;
import com.watchmark.common.expressions.kpi.Rate;

public class PhysicalSummaryTable extends PartitionedTable
{

    protected static CTLogger logger = LoggingManager.getLogger(PhysicalSummaryTable.class);

    protected SummaryTable summaryTable = null;
    private static final String PARTITIONED_TABLE_TYPE_PREFIX = "sSUM";

    public PhysicalSummaryTable(SummaryTable summaryTable) throws VMMException
    {
        super(summaryTable.getData().getSummaryType(), "summary",
                PARTITIONED_TABLE_TYPE_PREFIX + summaryTable.getData().getSummaryType().getCapitalizedText(),
                "");
        this.summaryTable = summaryTable;

        Rate summaryType = summaryTable.getData().getSummaryType();

        VMMConfig vmmConfig = VMMConfig.getInstance();

        // enable raw and hourly Partitioning settings
        if (summaryType.equals(Rate.raw) || summaryType.equals(Rate.hourly))
        {
            // set retention
            partitioning.setDataPart(vmmConfig.getTabRetention());
            partitioning.setPastPart(vmmConfig.getTabPastPart());
            // The partitioning rate comes from the configured period, and the same period rate is
            // passed again for the future parts.
            partitioning.setPartitioningRate(Rate.getRate(vmmConfig.getTabPeriod()));

            // sets future parts
            partitioning.setFuturePart(vmmConfig.getTabFuturePart(), Rate.getRate(vmmConfig.getTabPeriod()));
        }
        
        

        // apply partitioning settings
        // set retention in days and pastPart, set future parts,
        if (summaryType.equals(Rate.daily))
        {
            // set retention
            partitioning.setDataPart(vmmConfig.getDsmRetention());

            // Daily summaries use the Dsm settings for past parts and period, matching the
            // retention set just above.
            partitioning.setPastPart(vmmConfig.getDsmPastPart());
            partitioning.setPartitioningRate(Rate.getRate(vmmConfig.getDsmPeriod()));

            // sets future parts for dsm
            partitioning.setFuturePart(vmmConfig.getDsmFuturePart(), Rate.getRate(vmmConfig.getDsmPeriod()));

        }
        else if (summaryType.equals(Rate.weekly))
        {
            // set retention
            partitioning.setDataPart(vmmConfig.getWsmRetention());

            // Weekly summaries use the Wsm settings.
            partitioning.setPastPart(vmmConfig.getWsmPastPart());
            partitioning.setPartitioningRate(Rate.getRate(vmmConfig.getWsmPeriod()));

            // set future parts for wsm
            partitioning.setFuturePart(vmmConfig.getWsmFuturePart(), Rate.getRate(vmmConfig.getWsmPeriod()));
        }
        else if (summaryType.equals(Rate.monthly))
        {
            // set retention
            partitioning.setDataPart(vmmConfig.getMsmRetention());

            // Monthly summaries use the Msm settings.
            partitioning.setPastPart(vmmConfig.getMsmPastPart());
            partitioning.setPartitioningRate(Rate.getRate(vmmConfig.getMsmPeriod()));

            // set future parts for msm
            partitioning.setFuturePart(vmmConfig.getMsmFuturePart(), Rate.getRate(vmmConfig.getMsmPeriod()));
        }
    }

    /**
     * @throws VMMException
     *
     *         Calls namePrimaryKeyConstraint so that the primary key name is
     *         limited to 30 chars
     */
    public Relation getRelation() throws VMMException
    {
        Relation relation = new Relation(summaryTable.getData().getName());
        // The order matters: the primary key column must exist before its constraint is renamed,
        // and secondary keys join the key after the main key column.
        summaryTable.addPrimaryKey(relation);
        summaryTable.namePrimaryKeyConstraint(relation);
        summaryTable.addSecondaryKeysToPrimaryKeys(relation);
        summaryTable.applyAggregationTemplate(relation);
        relation.setTablespace(summaryTable.getData().getTablespace());
        // Partitioning is applied after the tablespace is set and before the data columns; every
        // registered column is added, with no frozen filter.
        partitioning.applyTemplate(relation);
        summaryTable.addColumnsToRelation(relation);
        return relation;
    }

    /**
     * Uses the wrapped summary table's name, not a name of its own.
     */
    protected String getName()
    {
        return summaryTable.getName();
    }

}
