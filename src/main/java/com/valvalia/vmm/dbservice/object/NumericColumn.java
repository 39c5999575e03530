package com.valvalia.vmm.dbservice.object;

import java.math.BigDecimal;

/**
 * A NUMBER column: NUMBER with neither precision nor scale, NUMBER(p) or NUMBER(p,s). The
 * precision is capped at Oracle's maximum of 38 digits.
 */
public class NumericColumn extends Column {

    static final int MAX_PRECISION = 38;

    private int precision = 0;

    private Integer scale = null;

    public NumericColumn(Relation relation) {
        super(relation);
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    protected String getTypeDDL() {
        return numberDDL(precision, scale);
    }

    /**
     * A scale without a precision takes the full 38 digits.
     */
    static String numberDDL(int precision, Integer scale) {

        if (precision <= 0 && scale == null) {
            return "NUMBER";
        }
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

    public String format(Object value) {
        return formatNumber(value);
    }

    /**
     * A number or numeric text as a plain SQL literal, null as NULL. Text that is not a number
     * throws NumberFormatException.
     */
    static String formatNumber(Object value) {

        if (value == null) {
            return "NULL";
        }
        return new BigDecimal(value.toString().trim()).toPlainString();
    }

    Column copyToRelation(Relation relation) {

        NumericColumn column = new NumericColumn(relation);
        column.precision = precision;
        column.scale = scale;
        return copyCommon(column);
    }
}
