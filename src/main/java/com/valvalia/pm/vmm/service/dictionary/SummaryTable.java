package com.valvalia.pm.vmm.service.dictionary;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData;
import com.valvalia.vmm.dbservice.object.Column;
import com.valvalia.vmm.dbservice.object.Relation;

import java.sql.Connection;

/**
 * A summary table of a rate (daily, weekly, monthly, or hourly): the entity key and the secondary
 * keys, SUMMARY_ID, INSTANCE_ID, TSTAMP and one column per summarised KPI. PhysicalSummaryTable
 * builds its partitioned relation.
 */
public class SummaryTable extends PMTable
{
    private final SummaryTableData data;

    private final boolean useUUIDs;

    SummaryTable(SummaryTableData data, boolean useUUIDs)
    {
        super(useUUIDs);
        this.data = data;
        this.useUUIDs = useUUIDs;
        // Secondary keys are added once, here, when the data has any.
        if (data.getSecondaryTableKeyData() != null)
        {
            addSecondaryKeys(data.getSecondaryTableKeyData());
        }
    }

    public SummaryTableData getData()
    {
        return data;
    }

    public String getEntity()
    {
        return data.getEntity();
    }

    public String getName()
    {
        return data.getName();
    }

    public String getPrimaryKey()
    {
        return data.getPrimaryKey();
    }

    public int getPrimaryKeyLength()
    {
        int length = data.getPrimaryKeyLength();
        return length > 0 ? length : super.getPrimaryKeyLength();
    }

    /**
     * SUMMARY_DAILY, SUMMARY_WEEKLY or SUMMARY_MONTHLY; UNKNOWN for the other rates.
     */
    public TableType getTableType()
    {
        // resolveTableType may give null; UNKNOWN is returned instead, so callers never get null.
        TableType type = TableType.resolveTableType(data.getSummaryType());
        return type != null ? type : TableType.UNKNOWN;
    }

    /**
     * Adds the columns every summary has after its keys: SUMMARY_ID, INSTANCE_ID and TSTAMP, the
     * start of the summarised period, which completes the primary key.
     */
    public void applyAggregationTemplate(Relation relation)
    {
        TableManager.addIdColumn(relation, TableManager.SUMMARY_ID);
        TableManager.addIdColumn(relation, PLSQLTriggerTemplate.INSTANCE_ID);
        TableManager.addTimestampColumn(relation);
    }

    void process(TableManager.Expander expander, Connection connection) throws VMMException
    {
        PhysicalSummaryTable physical = new PhysicalSummaryTable(this);
        Relation relation = physical.getRelation();
        // The tablespace is settled before creation, so the table and its part_tables record name
        // the same one.
        relation.setTablespace(expander.getTablespace(getName(), relation.getTablespace()));
        expander.createTable(relation);
        Column instance = relation.getCols().getColumn(PLSQLTriggerTemplate.INSTANCE_ID);
        // An index on INSTANCE_ID, created right after the table.
        expander.createIndex(instance.index(false));
        // Registered only after the table exists, on the same connection and so in the same
        // transaction.
        physical.register(connection, relation.getTablespace());

        // No view is made for a summary without columns.
        if (!columnSet.isEmpty())
        {
            // the summary view selects the UUID columns by name, which exist only when the columns
            // are named after the UUIDs
            if (useUUIDs)
            {
                expander.createSummaryView(this, getSortedColumnDataList());
            }
            else
            {
                expander.createView(this);
            }
        }
    }
}
