package com.valvalia.pm.vmm.service.dictionary;

import com.valvalia.pm.vmm.service.spi.dictionary.model.TableData;

/**
 * A table whose TableData gives its name, entity and primary key: the entity, traffic and busy
 * hour tables.
 */
public abstract class DefinedTable extends PMTable
{
    /**
     * The getters below read it on each call, so a changed TableData shows through.
     */
    protected TableData data;

    DefinedTable(TableData data, boolean useUUIDs)
    {
        super(useUUIDs);
        this.data = data;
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

    /**
     * The defined length, or else the default one when none is defined.
     */
    public int getPrimaryKeyLength()
    {
        // A length of zero or less counts as undefined.
        int length = data.getPrimaryKeyLength();
        return length > 0 ? length : super.getPrimaryKeyLength();
    }
}
