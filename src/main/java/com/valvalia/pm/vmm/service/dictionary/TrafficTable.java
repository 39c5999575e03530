package com.valvalia.pm.vmm.service.dictionary;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TrafficTableData;
import com.valvalia.pm.vmm.ui.VMMConfig;
import com.watchmark.common.expressions.kpi.Rate;

import java.sql.Connection;

/**
 * A traffic (raw KPI) table: the entity key and the secondary keys, INSTANCE_ID, TSTAMP and one
 * column per peg, partitioned with the raw data settings of the configuration.
 */
public class TrafficTable extends DefinedTable
{
    TrafficTable(TrafficTableData data, boolean useUUIDs)
    {
        super(data, useUUIDs);
        // A null list means no secondary keys.
        if (data.getSecondaryTableKeyData() != null)
        {
            addSecondaryKeys(data.getSecondaryTableKeyData());
        }
    }

    public TableType getTableType()
    {
        return TableType.RAW;
    }

    void process(TableManager.Expander expander, Connection connection) throws VMMException
    {
        VMMConfig config = VMMConfig.getInstance();
        // The category "traffic" is the table_category that TableExtension's key query matches in
        // part_tables. The retention and partition counts are read from the configuration on every
        // process.
        TableManager.TablePartitions partitions = new TableManager.TablePartitions(getName(), Rate.raw, "traffic", "sRaw",
                config.getTabRetention(), config.getTabPastPart(), config.getTabFuturePart(), config.getTabPeriod());
        TableManager.processTimeSeries(this, partitions, expander, connection);
    }
}
