package com.valvalia.vmm.dbservice.object;

/**
 * A VARCHAR2(n) column. Without a length it takes DEFAULT_LENGTH characters, since Oracle needs a
 * length for VARCHAR2.
 */
public class StringColumn extends Column {

    public static final int DEFAULT_LENGTH = 255;

    private Integer length = null;

    public StringColumn(Relation relation) {
        super(relation);
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    protected String getTypeDDL() {

        // A null, zero or negative length all give VARCHAR2(255).
        int n = (length == null || length.intValue() <= 0) ? DEFAULT_LENGTH : length.intValue();
        return "VARCHAR2(" + n + ")";
    }

    /**
     * Generated columns carry no default; their values come from the loaders.
     */
    protected String getDefault() {
        return null;
    }

    /**
     * The value as a quoted SQL literal with its quotes doubled, null as NULL.
     */
    public String format(Object value) {

        if (value == null) {
            return "NULL";
        }
        // For example O'Neil becomes 'O''Neil'.
        return "'" + value.toString().replace("'", "''") + "'";
    }

    Column copyToRelation(Relation relation) {

        StringColumn column = new StringColumn(relation);
        column.length = length;
        return copyCommon(column);
    }
}
