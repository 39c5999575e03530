/*
 * Describes one stored column of a field: its physical column name, limited to 30 characters, with
 * nullability, read-only and frozen flags, length, order, default, units, scale and optional
 * numeric bounds. Values come in through setters, some of which take "Y"/"N" strings, or all at
 * once through copyColumnAttributes, and go out through getters. When no bound is stored,
 * getMinValue and getMaxValue build one from a precision passed by the caller and the stored
 * scale. Equality and hashing rest on column, table and entity, ignoring case, so those three must
 * be set before either is used. Calculation-source operations are refused with a RuntimeException.
 */
package com.valvalia.pm.vmm.service.spi.dictionary.model;

import com.valvalia.pm.vmm.service.summary.DataType;

import java.math.BigDecimal;

public abstract class ColumnData extends FieldData {
    public static final String COLUMN_PHYSICAL_TOKEN_SEPARATOR = "_";
    public static final int COLUMN_NAME_MAX_LENGTH = 30;


    private String column;
    private boolean readonly;

    /**
     * Copies both the field-level and column-level attributes. Values are assigned directly, so
     * mutable objects other than the font style are shared rather than duplicated.
     */
    protected void copyColumnAttributes(ColumnData source) {
        // The inherited field attributes are copied first, then the column-level values below
        // overwrite this object's own.
        copyFieldAttributes(source);
        this.table = source.table; // trusted access
        this.column = source.column; // trusted access
        this.readonly = source.readonly;
        this.nullOk = source.nullOk;
        this.frozen = source.frozen;
        this.precision = source.precision;
        this.length = source.length;
        this.fieldOrder = source.fieldOrder;
        this.defaultValue = source.defaultValue;
        this.minValue = source.minValue;
        this.maxValue = source.maxValue;
        this.units = source.units;
        this.scale = source.scale;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String col) {
        // A null name fails here with NullPointerException, and a name over 30 characters, such as
        // one of 31, is rejected while the previous column stays unchanged.
        if (col.length() > COLUMN_NAME_MAX_LENGTH) {
            throw new IllegalArgumentException("Column " + col + " too big");
        }

        column = col;
    }

    public String getFullColumnName(String entity) {
        // The KPI name joins vendor, classifier, group and name; if that yields null, the entity
        // passed in is converted instead.
        String item = getKPIName();
        if (item == null) {
            item = entity;
        }
        return convertToColumnName(item);
    }

    /**
     * Computes the KPI name associated with the field. This includes the
     * vendor, classifier, group and name.
     *
     * @return The KPI name.
     */
    public String getKPIName() {
        return FieldData.getFullName(getVendor(), getClassifier(), getGroup(), getName());
    }

    public String getLogicalColumnName() {
        // The logical name is simply the stored physical column.
        return getColumn();
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Integer getFieldOrder() {
        return fieldOrder;
    }

    public void setFieldOrder(Integer fieldOrder) {
        this.fieldOrder = fieldOrder;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public String isFrozenAsString() {
        return booleanAsString(frozen);
    }

    public void setFrozenFromString(String frozen) {
        this.frozen = stringAsBoolean(frozen);
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    /**
     * With no explicit maximum, this derives the largest value from precision and scale. For
     * precision 5 and scale 2, the decimal point goes before index 3, giving "999.99". Without a
     * scale the result is all nines, for example 99999.
     */
    public BigDecimal getMaxValue(Integer precision) {

        if (maxValue == null && (precision != null)) {
            StringBuffer maxVal = new StringBuffer();
            int p = precision.intValue();
            int decimalIndex = -1;
            if (scale != null) {
                int s = scale.intValue();
                decimalIndex = p - s;
            }
            for (int i = 0; i < p; i++) {
                if (i == decimalIndex) {
                    maxVal.append('.');
                }
                maxVal.append('9');
            }
            return new BigDecimal(maxVal.toString());
        } else if (maxValue != null) {
            // A stored maximum takes priority over the derived one and is converted from its float
            // value; with neither a stored bound nor a precision the result is null.
            return new BigDecimal(maxValue.floatValue());
        }
        return null;
    }

    public void setMaxValue(String maxValue) {
        // Null or empty input leaves any earlier maximum in place, and text that is not a number
        // makes Float.valueOf throw NumberFormatException.
        if (maxValue == null || maxValue.length() == 0) {
            return;
        }
        this.maxValue = Float.valueOf(maxValue);
    }

    public BigDecimal getMinValue(Integer precision) {
        // Mirrors getMaxValue with a leading minus: precision 5 and scale 2 give -999.99, while
        // scale 0 sets the point index to 5, which the loop never reaches, giving -99999.
        if (minValue == null && (precision != null)) {
            StringBuffer minVal = new StringBuffer();
            minVal.append('-');
            int p = precision.intValue();
            int decimalIndex = -1;
            if (scale != null) {
                int s = scale.intValue();
                decimalIndex = p - s;
            }
            for (int i = 0; i < p; i++) {
                if (i == decimalIndex) {
                    minVal.append('.');
                }
                minVal.append('9');
            }
            return new BigDecimal(minVal.toString());
        } else if (minValue != null) {
            return new BigDecimal(minValue.floatValue());
        }
        return null;
    }

    public void setMinValue(String minValue) {
        // As with setMaxValue, null or empty input is ignored rather than clearing the bound.
        if (minValue == null || minValue.length() == 0) {
            return;
        }
        this.minValue = Float.valueOf(minValue);
    }

    public boolean isNullOk() {
        return nullOk;
    }

    public void setNullOk(boolean nullOk) {
        this.nullOk = nullOk;
    }

    public String isNullOkAsString() {
        return booleanAsString(nullOk);
    }

    public void setNullOkFromString(String nullOk) {
        this.nullOk = stringAsBoolean(nullOk);
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public String isReadOnlyAsString() {
        return booleanAsString(readonly);
    }

    public void setReadOnlyFromString(String readOnly) {
        this.readonly = stringAsBoolean(readOnly);
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String s) {
        units = s;
    }

    public String toString() {
        return toShortString();
    }

    public String toShortString() {
        // Builds a bracketed summary from the inherited full name, entity, table and column;
        // toString returns this same text.
        StringBuffer buf = new StringBuffer();
        buf.append("(field_name, " + super.getFullName() + ") ");
        buf.append(") (entity, ").append(getEntity());
        buf.append(") (table, ").append(getTable());
        buf.append(") (column, ").append(getColumn());
        buf.append(")]");
        return buf.toString();
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ColumnData)) {
            return false;
        }
        // A null column, table or entity on this object throws NullPointerException here, while a
        // null on the other object simply fails the match.
        ColumnData that = (ColumnData) obj;

        // Comparisons are case-insensitive, so hashCode hashes the upper-case values.
        if (this.column.equalsIgnoreCase(that.getColumn()) &&
                this.table.equalsIgnoreCase(that.getTable()) &&
                this.entity.equalsIgnoreCase(that.getEntity())) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        // Adding the three upper-cased hashes keeps objects that are equal ignoring case on the
        // same hash; because addition ignores order, swapping two of the values gives the same
        // hash, which equals still tells apart.
        int result = 629 + this.column.toUpperCase().hashCode() + this.table.toUpperCase().hashCode()
                + this.entity.toUpperCase().hashCode();

        return result;
    }

    public String getCalcSource() throws RuntimeException {
        throw new RuntimeException("ColumnData#getCalcSource - operation not allowed");
    }

    public void setCalcSource(String calcSource) throws RuntimeException {
        throw new RuntimeException(getClass() + "#setCalcSource: operation not supported");
    }

    public void generateUUID() {
        // The UUID comes from entity, full column name and data type code; the field's own name is
        // passed as the fallback, used only when the KPI name is null.
        String[] items = new String[]{
                entity,
                getFullColumnName(name),
                getDataType().getCode()
        };
        setUUID(FieldData.generateUUID(items));
    }

    public static final int DEFAULT_COLUMN_LENGTH = 50;
    public static final Integer MAX_COLUMN_LENGTH = new Integer(255);

    /**
     * Columns accept nulls unless told otherwise, and length starts at DEFAULT_COLUMN_LENGTH,
     * which is 50.
     */
    private boolean nullOk = true;
    private boolean frozen;
    private Integer length = new Integer(DEFAULT_COLUMN_LENGTH);
    private Integer fieldOrder;
    private String defaultValue;
    /**
     * Bounds are held as Float and only set from non-empty strings.
     */
    private Float minValue;
    private Float maxValue;
    private String units;
    private Integer scale;

    public DataType getValueType() {
        return getDataType();
    }

    private String booleanAsString(boolean value) {
        // Flags are written out as "Y" or "N" text.
        return (value ? "Y" : "N");
    }

    private boolean stringAsBoolean(String value) {
        // Only an exact "Y" reads as true; "y", "N" or null all read as false.
        return (value == null) ? false : value.equals("Y");
    }
}
