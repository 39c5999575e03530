package com.valvalia.pm.vmm.service.summary;

/**
 * A table that a summary can be built from: its entity, primary key and tablespace, and the tech
 * pack that owns it.
 */
public interface TableDefinition {
    public String getEntity();

    public String getPrimaryKey();

    /**
     * The length of the primary key is given apart from its name.
     */
    public int getPrimaryKeyLength();

    public String getTablespace();

    /**
     * The tech pack is identified by an int.
     */
    public int getTechPack();
}
