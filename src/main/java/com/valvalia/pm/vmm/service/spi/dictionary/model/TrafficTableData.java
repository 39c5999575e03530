package com.valvalia.pm.vmm.service.spi.dictionary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A traffic (raw KPI) table: a time series keyed by the entity's primary key and its secondary
 * keys, loaded at the given frequency.
 */
public class TrafficTableData extends TableData {

    /**
     * Stays null until setFrequency is called; no default frequency is assumed.
     */
    private String frequency = null;

    /**
     * The secondary keys of the table, as SecondaryTableKeyData, in key order.
     */
    private List secondaryTableKeyData = new ArrayList();

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getFrequency() {
        return frequency;
    }

    public boolean isTimeSeries() {
        return true;
    }

    public List getSecondaryTableKeyData() {
        return secondaryTableKeyData;
    }

    /**
     * The list is kept as given, and the getter hands out that same list, so changes made through
     * either reach this table.
     */
    public void setSecondaryTableKeyData(List secondaryTableKeyData) {
        this.secondaryTableKeyData = secondaryTableKeyData;
    }

    /**
     * Replaces the suffix of a table name, from its last "_" on, with the new suffix, which brings
     * its own "_": CELL_TAB with "_DSM" gives CELL_DSM. A name without "_" gets the suffix
     * appended.
     */
    public static String replaceSuffix(String tableName, String newSuffix) {

        if (tableName == null) {
            throw new IllegalArgumentException("TrafficTableData#replaceSuffix: the table name is null");
        }
        // Only the last "_" counts: CELL_X_TAB with "_DBH" gives CELL_X_DBH, and a name ending in
        // "_" loses just that "_".
        int index = tableName.lastIndexOf('_');
        String base = (index == -1) ? tableName : tableName.substring(0, index);
        return base + newSuffix;
    }
}
