package com.valvalia.pm.vmm.service.dictionary;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TableData;
import com.valvalia.pm.vmm.ui.VMMConfig;
import com.watchmark.common.expressions.kpi.Rate;

import java.sql.Connection;

/**
 * A busy hour table of a rate (daily, weekly or monthly): the key of its base table, INSTANCE_ID,
 * TSTAMP (the busy hour) and its columns, partitioned with the busy hour settings of the rate.
 */
public abstract class AbstractBusyHourTable extends DefinedTable
{
    protected final Rate rate;

    AbstractBusyHourTable(TableData data, Rate rate, boolean useUUIDs)
    {
        super(data, useUUIDs);
        this.rate = rate;
    }

    /**
     * True for the daily, weekly and monthly busy hour types.
     */
    public static boolean isBusyHourTable(TableType type)
    {
        return type == TableType.BUSY_HOUR_DAILY || type == TableType.BUSY_HOUR_WEEKLY
                || type == TableType.BUSY_HOUR_MONTHLY;
    }

    /**
     * Any rate other than weekly or monthly, null included, gives the daily type.
     */
    public TableType getTableType()
    {
        if (Rate.weekly.equals(rate))
        {
            return TableType.BUSY_HOUR_WEEKLY;
        }
        if (Rate.monthly.equals(rate))
        {
            return TableType.BUSY_HOUR_MONTHLY;
        }
        return TableType.BUSY_HOUR_DAILY;
    }

    void process(TableManager.Expander expander, Connection connection) throws VMMException
    {
        // Busy hour tables are time series partitioned with the busy hour settings of their rate.
        TableManager.processTimeSeries(this, getPartitions(), expander, connection);
    }

    private TableManager.TablePartitions getPartitions()
    {
        VMMConfig config = VMMConfig.getInstance();
        // For example sBHWeekly when the rate's capitalised text is Weekly; the rate must not be
        // null here.
        String type = "sBH" + rate.getCapitalizedText();
        // Each rate reads its own retention, past, future and period settings; any rate but weekly
        // or monthly gets the daily ones.
        if (Rate.weekly.equals(rate))
        {
            return new TableManager.TablePartitions(getName(), rate, "busyhour", type, config.getWbhRetention(),
                    config.getWbhPastPart(), config.getWbhFuturePart(), config.getWbhPeriod());
        }
        if (Rate.monthly.equals(rate))
        {
            return new TableManager.TablePartitions(getName(), rate, "busyhour", type, config.getMbhRetention(),
                    config.getMbhPastPart(), config.getMbhFuturePart(), config.getMbhPeriod());
        }
        return new TableManager.TablePartitions(getName(), rate, "busyhour", type, config.getDbhRetention(),
                config.getDbhPastPart(), config.getDbhFuturePart(), config.getDbhPeriod());
    }
}
