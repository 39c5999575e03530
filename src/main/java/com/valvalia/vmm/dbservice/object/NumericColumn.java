package com.valvalia.vmm.dbservice.object;

import java.math.BigDecimal;

/**
 * A NUMBER column: NUMBER with neither precision nor scale, NUMBER(p) or NUMBER(p,s). The
 * precision is capped at Oracle's maximum of 38 digits.
 */
public class NumericColumn extends Column {

    static final int MAX_PRECISION = 38;

    /**
     * 0 or less means no precision.
     */
    protected int precision = 0;

    /**
     * Null means no scale; 0 is a real scale and gives NUMBER(p,0).
     */
    protected Integer scale = null;

    public NumericColumn(Relation relation) {
        super(relation);
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    /**
     * A scale without a precision takes the full 38 digits.
     */
    protected String getTypeDDL() {

        if (precision <= 0 && scale == null) {
            return "NUMBER";
        }
        // For example precision 50 with scale 2 gives NUMBER(38,2); precision 0 with scale 2 gives
        // NUMBER(38,2) as well.
        int p = precision <= 0 ? MAX_PRECISION : Math.min(precision, MAX_PRECISION);
        if (scale == null) {
            return "NUMBER(" + p + ")";
        }
        return "NUMBER(" + p + "," + scale + ")";
    }

    /**
     * Generated columns carry no default; their values come from the loaders.
     */
    protected String getDefault() {
        return null;
    }

    /**
     * A number or numeric text as a plain SQL literal, null as NULL. Text that is not a number
     * throws NumberFormatException.
     */
    public String format(Object value) {

        if (value == null) {
            return "NULL";
        }
        // toPlainString keeps exponents out of the SQL: "1E+3" becomes 1000.
        return new BigDecimal(value.toString().trim()).toPlainString();
    }

    Column copyToRelation(Relation relation) {
        return copyNumber(new NumericColumn(relation));
    }

    /**
     * Gives the column this column's precision, scale and common settings.
     */
    Column copyNumber(NumericColumn column) {

        column.precision = precision;
        column.scale = scale;
        return copyCommon(column);
    }
}
