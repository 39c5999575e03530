package com.valvalia.pm.vmm.service;

import java.util.Objects;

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

    /**
     * All three fields count, nulls compared null-safe; hashCode hashes the same three, so change
     * both together.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ColumnExtendInfo)) {
            return false;
        }
        ColumnExtendInfo other = (ColumnExtendInfo) obj;
        return newColumnSize == other.newColumnSize && Objects.equals(entityName, other.entityName)
                && Objects.equals(columnName, other.columnName);
    }

    public int hashCode() {
        return Objects.hash(entityName, columnName, Integer.valueOf(newColumnSize));
    }

    /**
     * Example: (entity, CELL) (column, NAME) (size, 64).
     */
    public String toString() {
        return "(entity, " + entityName + ") (column, " + columnName + ") (size, " + newColumnSize + ")";
    }
}
