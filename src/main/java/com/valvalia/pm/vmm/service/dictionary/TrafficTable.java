package com.valvalia.pm.vmm.service.dictionary;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TrafficTableData;
import com.valvalia.pm.vmm.ui.VMMConfig;
import com.valvalia.vmm.dbservice.object.Relation;
import com.watchmark.common.expressions.kpi.Rate;

import java.sql.Connection;

/**
 * A traffic (raw KPI) table: the entity key and the secondary keys, INSTANCE_ID, TSTAMP and one
 * column per peg, partitioned with the raw data settings of the configuration.
 */
public class TrafficTable extends PMTable
{
    private final TrafficTableData data;

    TrafficTable(TrafficTableData data, boolean useUUIDs)
    {
        super(useUUIDs);
        this.data = data;
        if (data.getSecondaryTableKeyData() != null)
        {
            addSecondaryKeys(data.getSecondaryTableKeyData());
        }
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

    public TableType getTableType()
    {
        return TableType.RAW;
    }

    void process(TableManager.Expander expander, Connection connection) throws VMMException
    {
        Relation relation = new Relation(getName());
        addPrimaryKey(relation);
        namePrimaryKeyConstraint(relation);
        addSecondaryKeysToPrimaryKeys(relation);

        VMMConfig config = VMMConfig.getInstance();
        TableManager.TablePartitions partitions = new TableManager.TablePartitions(getName(), Rate.raw, "traffic", "sRaw",
                config.getTabRetention(), config.getTabPastPart(), config.getTabFuturePart(), config.getTabPeriod());
        TableManager.processTimeSeries(this, relation, data.getTablespace(), partitions, expander, connection);

        // the view selects the dictionary columns of the table, so a table without pegs has none
        if (!columnSet.isEmpty())
        {
            expander.createView(this);
        }
    }
}
