package com.valvalia.vmm.dbservice.object;

/**
 * A column for decimal values. With a precision it is a NUMBER(p,s), which keeps the decimal
 * digits exactly; without one it is a binary FLOAT, as busy hour tables store their integer
 * counters.
 */
public class FloatColumn extends Column {

    private int precision = 0;

    private Integer scale = null;

    public FloatColumn(Relation relation) {
        super(relation);
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    protected String getTypeDDL() {

        if (precision <= 0) {
            return "FLOAT";
        }
        return NumericColumn.numberDDL(precision, scale);
    }

    /**
     * Generated columns carry no default; their values come from the loaders.
     */
    protected String getDefault() {
        return null;
    }

    public String format(Object value) {
        return NumericColumn.formatNumber(value);
    }

    Column copyToRelation(Relation relation) {

        FloatColumn column = new FloatColumn(relation);
        column.precision = precision;
        column.scale = scale;
        return copyCommon(column);
    }
}
