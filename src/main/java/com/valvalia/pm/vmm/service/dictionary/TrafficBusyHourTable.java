package com.valvalia.pm.vmm.service.dictionary;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ColumnData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TrafficBusyHourTableData;

import java.sql.Connection;
import java.util.Iterator;

/**
 * The busy hour table of a traffic table: the traffic values of the busy hour, so it has the
 * traffic table's columns (its integer counters stored as FLOAT, see PMTable). Its view takes the
 * field columns of the traffic table.
 */
public class TrafficBusyHourTable extends AbstractBusyHourTable
{
    private final TrafficTable trafficTable;

    /**
     * The busy hour rate comes from the table's own data, not from the traffic table.
     */
    TrafficBusyHourTable(TrafficBusyHourTableData data, TrafficTable trafficTable, boolean useUUIDs)
    {
        super(data, data.getRate(), useUUIDs);
        this.trafficTable = trafficTable;
    }

    public TrafficTable getTrafficTable()
    {
        return trafficTable;
    }

    /**
     * Takes the traffic table's columns, as collected by now, before the table is built.
     */
    void process(TableManager.Expander expander, Connection connection) throws VMMException
    {
        // The traffic columns are read at process time, not when the table is added. All pegs
        // collected for the traffic table by then are included.
        for (Iterator it = trafficTable.getSortedColumnDataList().iterator(); it.hasNext();)
        {
            addColumn((ColumnData) it.next());
        }
        super.process(expander, connection);
    }
}
