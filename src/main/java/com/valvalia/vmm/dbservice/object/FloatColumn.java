package com.valvalia.vmm.dbservice.object;

/**
 * A column for decimal values. With a precision it is a NUMBER(p,s), which keeps the decimal
 * digits exactly; without one it is a binary FLOAT, as busy hour tables store their integer
 * counters.
 */
public class FloatColumn extends NumericColumn {

    public FloatColumn(Relation relation) {
        super(relation);
    }

    protected String getTypeDDL() {
        // A precision of 0 or less means none was set; a scale alone still gives FLOAT.
        return precision <= 0 ? "FLOAT" : super.getTypeDDL();
    }

    Column copyToRelation(Relation relation) {
        return copyNumber(new FloatColumn(relation));
    }
}
