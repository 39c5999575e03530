package com.valvalia.pm.vmm.service.spi.dictionary.model;

/**
 * One secondary-key column of a table: the table, the entity the key comes from, the key's name,
 * its data type and its length (null when the type has none).
 */
public class SecondaryTableKeyData {
    /**
     * No field is checked or required here, so any of them may be null.
     */
    private String tableName = null;
    private String entityName = null;
    private String secondaryKeyName = null;
    private String dataType = null;
    /**
     * This is an Integer rather than an int, so a data type without a length can be stored as
     * null.
     */
    private Integer length = null;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSecondaryKeyName() {
        return secondaryKeyName;
    }

    public void setSecondaryKeyName(String secondaryKeyName) {
        this.secondaryKeyName = secondaryKeyName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }
}
