package com.valvalia.pm.vmm.service.spi.dictionary.model;

import com.valvalia.pm.vmm.service.summary.KPIDefinition;
import com.valvalia.vmm.dbservice.object.DataType;

/**
 * Column field describing an entity attribute. The table name given to setTable is mapped to its
 * entity table name, while setEntityTable stores it unchanged.
 */
public class AttributeData extends ColumnData {
    public static final String CLIENT_DATASOURCE = "Client";
    public static final String VENDOR = "Vendor";
    public static final String VENDOR_ID = "Vendor_ID";
    public static final String TECH_ID = "Tech_ID";
    public static final String DA_SHOW = "DA_Show";

    protected String vendor = null;

    /**
     * Constructor for an attribute object.
     */
    public AttributeData() {
    }

    /**
     * Maps the given name through EntityTableData.getEntityTableName, so getTable returns the
     * entity table name, not the argument.
     */
    public void setTable(String table) {
        super.setTable(EntityTableData.getEntityTableName(table));
    }

    /**
     * Bypasses the entity table mapping. The static column factories use this because they already
     * receive the entity table.
     */
    public void setEntityTable(String table) {
        super.setTable(table);
    }

    /**
     * Overrides FieldData's composite name to return the plain attribute name. Vendor, classifier
     * and group are not included as in getKPIName.
     */
    public String getFullName() {
        return name;
    }

    /**
     * Uses the attribute name when set, otherwise falls back to the entity name. This differs from
     * ColumnData, which builds the full KPI name first.
     */
    public String getFullColumnName(String entity) {
        String result;
        if (name != null) {
            result = convertToColumnName(name);
        } else {
            result = convertToColumnName(entity);
        }
        return result;
    }

    public String getDataSource() {
        // Defaults to CLIENT_DATASOURCE ("Client") when no data source has been set.
        return (dataSource != null ? dataSource : CLIENT_DATASOURCE);
    }

    /**
     * Case-insensitive match against the four standard columns, so "vendor_id" counts. A null name
     * throws NullPointerException.
     */
    public static boolean isStandardAttribute(String attrName) {
        boolean res = attrName.equalsIgnoreCase(VENDOR);
        res |= attrName.equalsIgnoreCase(VENDOR_ID);
        res |= attrName.equalsIgnoreCase(TECH_ID);
        res |= attrName.equalsIgnoreCase(DA_SHOW);
        return res;
    }

    /**
     * Returns the standard vendor column.
     *
     * @param entity The entity that will own this column.
     * @param table  The table that will contain this column.
     * @return The vendor column.
     */
    public static AttributeData getVendorColumn(String entity, String table) {
        AttributeData column = new AttributeData();
        column.setEntity(entity);
        column.setName(VENDOR);
        column.setHeader(VENDOR);
        column.setDescription("Manufacturer of the " + entity);
        column.setEmitsAggregator(false);
        column.setGroup("EXT");
        column.setEntityTable(table);
        // The physical column is the upper-cased constant, for example "VENDOR". It must stay
        // within COLUMN_NAME_MAX_LENGTH, or setColumn throws.
        column.setColumn(VENDOR.toUpperCase());
        column.setDataType(DataType.STRING);
        column.setLength(new Integer(50));
        column.setReadonly(false);
        column.setNullOk(true);
        column.setFrozen(false);
        return column;
    }

    /**
     * Returns the standard technology column.
     *
     * @param entity The entity that will own this column.
     * @param table  The table that will contain this column.
     * @return The technology column.
     */
    public static AttributeData getTechIDColumn(String entity, String table) {
        AttributeData column = new AttributeData();
        column.setEntity(entity);
        column.setName(TECH_ID);
        column.setHeader("Technology");
        column.setDescription("Technology of the " + entity);
        column.setEmitsAggregator(false);
        column.setGroup("EXT");
        column.setEntityTable(table);
        column.setColumn(TECH_ID.toUpperCase());
        column.setDataType(DataType.INT);
        column.setLength(new Integer(10));
        column.setReadonly(false);
        column.setNullOk(true);
        column.setFrozen(false);
        return column;
    }

    /**
     * Returns the standard vendor ID column.
     *
     * @param entity The entity that will own this column.
     * @param table  The table that will contain this column.
     * @return The vendor ID column.
     */
    public static AttributeData getVendorIDColumn(String entity, String table) {
        AttributeData column = new AttributeData();
        column.setEntity(entity);
        column.setName(VENDOR_ID);
        // The header reuses VENDOR, so this column displays with the same header as the vendor
        // column.
        column.setHeader(VENDOR);
        column.setDescription("Manufacturer of the " + entity);
        column.setEmitsAggregator(false);
        column.setGroup("EXT");
        column.setEntityTable(table);
        column.setColumn(VENDOR_ID.toUpperCase());
        column.setDataType(DataType.INT);
        // Sets precision instead of length, so the length stays at the inherited default of 50.
        column.setPrecision(new Integer(10));
        column.setReadonly(false);
        column.setNullOk(true);
        column.setFrozen(false);
        return column;
    }

    /**
     * Returns the standard DA show column.
     *
     * @param entity The entity that will own this column.
     * @param table  The table that will contain this column.
     * @return The DA show column.
     */
    public static AttributeData getDAShowColumn(String entity, String table) {
        AttributeData column = new AttributeData();
        column.setEntity(entity);
        column.setName(DA_SHOW);
        column.setHeader("Show data availability");
        column.setDescription("Show Data Availability? (Y/N)");
        column.setEmitsAggregator(false);
        column.setGroup("EXT");
        column.setEntityTable(table);
        column.setColumn(DA_SHOW.toUpperCase());
        column.setDataType(DataType.INT);
        column.setLength(new Integer(50));
        column.setReadonly(false);
        column.setNullOk(true);
        column.setFrozen(false);
        return column;
    }

    private String refEntity = null;

    public void setRefEntity(String ref) {
        refEntity = ref;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /**
     * Attributes cannot be cloned as KPIs. Any call fails with RuntimeException.
     */
    public KPIDefinition cloneKPI() {
        throw new RuntimeException("Unsupported operation 'cloneKPI' for an AttributeData");
    }

    public void generateCalcSource() {
        throw new RuntimeException("Unsupported operation 'generateCalcSource' on an AttributeData");
    }

}
