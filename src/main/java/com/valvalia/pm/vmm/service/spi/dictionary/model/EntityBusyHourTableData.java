package com.valvalia.pm.vmm.service.spi.dictionary.model;

import com.valvalia.pm.vmm.ui.VMMConfig;
import com.watchmark.common.expressions.kpi.Rate;

/**
 * The busy hour table of an entity for one rate (daily, weekly or monthly). It is named after the
 * entity table with the optional suffix extension and the busy hour code, NC_CELL giving
 * NC_CELL_DBH, and keeps the entity table's key. Its tablespace is the configured busy hour
 * tablespace of the rate, or else the entity table's.
 */
public class EntityBusyHourTableData extends TableData {

    private final Rate rate;

    public EntityBusyHourTableData(EntityTableData entityTableData, Rate rate) {
        this(entityTableData, rate, null);
    }

    public EntityBusyHourTableData(EntityTableData entityTableData, Rate rate, String suffixExtension) {

        this.rate = rate;
        String base = entityTableData.getName();
        if (base != null) {
            // For example, base NC_CELL with the suffix extension "_EXT" and a weekly rate gives
            // NC_CELL_EXT_WBH. A null base leaves the name unset, and then a rate with no busy
            // hour code does not throw.
            setName(base + (suffixExtension != null ? suffixExtension : "") + "_" + getBusyHourGroup(rate));
        }
        copyTableAttributes(this, entityTableData, rate);
    }

    public Rate getRate() {
        return rate;
    }

    public String getFrequency() {
        // This throws NullPointerException for a table built with a null rate.
        return rate.getCode();
    }

    public boolean isTimeSeries() {
        return true;
    }

    /**
     * The busy hour code of a rate: DBH, WBH or MBH.
     */
    static String getBusyHourGroup(Rate rate) {

        if (Rate.daily.equals(rate)) {
            return "DBH";
        } else if (Rate.weekly.equals(rate)) {
            return "WBH";
        } else if (Rate.monthly.equals(rate)) {
            return "MBH";
        }
        // Null and any rate other than daily, weekly or monthly end here, because the equals calls
        // on the constants are false for them.
        throw new IllegalArgumentException("No busy hour table for rate " + rate);
    }

    /**
     * Copies the entity, key, tech pack and managed object class of the base table and sets the
     * busy hour tablespace of the rate.
     */
    static void copyTableAttributes(TableData target, TableData source, Rate rate) {

        target.setEntity(source.getEntity());
        // getRawPrimaryKey is used because getPrimaryKey throws for a base table without a key;
        // the copy then gets a null key.
        target.setPrimaryKey(getRawPrimaryKey(source));
        target.setPkey_datatype(source.getPkey_datatype());
        target.setPkey_length(source.getPrimaryKeyLength());
        target.setTechPack(source.getTechPack());
        target.setManagedObjectClass(source.getManagedObjectClass());

        VMMConfig config = VMMConfig.getInstance();
        String tablespace = null;
        if (Rate.daily.equals(rate)) {
            tablespace = config.getDbhTablespace();
        } else if (Rate.weekly.equals(rate)) {
            tablespace = config.getWbhTablespace();
        } else if (Rate.monthly.equals(rate)) {
            tablespace = config.getMbhTablespace();
        }
        // A rate without a busy hour tablespace, or a tablespace that is not configured, falls
        // back to the base table's tablespace.
        target.setTablespace(tablespace != null ? tablespace : source.getTablespace());
    }

    /**
     * TableData.getPrimaryKey throws when no key is set; a table without a key gives null here.
     */
    static String getRawPrimaryKey(TableData data) {

        try {
            return data.getPrimaryKey();
        } catch (NullPointerException e) {
            return null;
        }
    }
}
