package com.valvalia.pm.vmm.service.dictionary;

import com.valvalia.pm.vmm.service.spi.dictionary.model.EntityBusyHourTableData;

/**
 * The busy hour table of an entity: for each instance and period, the hour with the most traffic.
 * It has no KPI columns and no view.
 */
public class EntityBusyHourTable extends AbstractBusyHourTable
{
    EntityBusyHourTable(EntityBusyHourTableData data, boolean useUUIDs)
    {
        // The rate comes from the data, so the table type and partitions follow it.
        super(data, data.getRate(), useUUIDs);
    }
}
