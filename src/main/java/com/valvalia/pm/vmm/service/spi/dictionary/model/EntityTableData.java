package com.valvalia.pm.vmm.service.spi.dictionary.model;

/**
 * The table holding the instances of a network entity (its NC table). Entity tables are not time
 * series and have no frequency.
 */
public class EntityTableData extends TableData {

    /** The prefix of the entity tables in the NC hierarchy mode */
    public static final String NC_TABLE_PREFIX = "NC_";

    /**
     * The hierarchy mode, set once before any module is processed.
     */
    private static boolean ncMode = false;

    /**
     * Sets the entity hierarchy mode read from the database: true in the NC hierarchy mode.
     */
    public static void initMode(boolean ncMode) {
        // This is static and shared by all tables. Calling it again changes the names that
        // getEntityTableName returns from then on.
        EntityTableData.ncMode = ncMode;
    }

    /**
     * Maps an entity or table name to the name of its entity table. In the NC hierarchy mode the
     * entity tables are the NC tables, so "CELL" gives "NC_CELL" and a name that already starts
     * with NC_ is kept; otherwise the name is the table name itself. Null gives null.
     */
    public static String getEntityTableName(String name) {

        // The prefix test ignores case, so "nc_cell" is returned unchanged rather than becoming
        // "NC_nc_cell".
        if (name == null || !ncMode || name.toUpperCase().startsWith(NC_TABLE_PREFIX)) {
            return name;
        }
        return NC_TABLE_PREFIX + name;
    }

    public String getFrequency() {
        return null;
    }

    public boolean isTimeSeries() {
        return false;
    }
}
