package com.valvalia.pm.vmm.service;

/**
 * A column whose size has to grow on upgrade: the entity, the column (null when not known) and the
 * new size (0 when not known). Equal values are equal infos, so a set holds each extension once.
 */
public class ColumnExtendInfo {
    private String entityName = null;
    private String columnName = null;
    private int newColumnSize = 0;

    public ColumnExtendInfo(String entityName, String columnName, int newColumnSize) {
        this.entityName = entityName;
        this.columnName = columnName;
        this.newColumnSize = newColumnSize;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getNewColumnSize() {
        return newColumnSize;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ColumnExtendInfo)) {
            return false;
        }
        ColumnExtendInfo other = (ColumnExtendInfo) obj;
        return newColumnSize == other.newColumnSize
                && (entityName == null ? other.entityName == null : entityName.equals(other.entityName))
                && (columnName == null ? other.columnName == null : columnName.equals(other.columnName));
    }

    public int hashCode() {
        int result = 17;
        result = 31 * result + (entityName == null ? 0 : entityName.hashCode());
        result = 31 * result + (columnName == null ? 0 : columnName.hashCode());
        result = 31 * result + newColumnSize;
        return result;
    }

    public String toString() {
        return "(entity, " + entityName + ") (column, " + columnName + ") (size, " + newColumnSize + ")";
    }
}
