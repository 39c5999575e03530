package com.valvalia.pm.vmm.tablemapper;

import java.util.Map;

/**
 * The tablespace chosen for each table of a tech pack module, read from its
 * tablespace_NAME_VERSION.properties. A table that is not mapped is created in its default
 * tablespace.
 */
public class TableMapper
{
    /** Upper-case table name to upper-case tablespace name */
    private final Map tablespaces;

    /**
     * Keys must already be upper case, because getTablespace upper-cases the name before the
     * lookup.
     */
    TableMapper(Map tablespaces)
    {
        this.tablespaces = tablespaces;
    }

    /**
     * The tablespace mapped for the table, matched without regard to case, or null when the table
     * is not mapped.
     */
    public String getTablespace(String tableName)
    {
        // A null table name throws NullPointerException.
        return (String) tablespaces.get(tableName.toUpperCase());
    }
}
