package com.valvalia.vmm.dbservice.object;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A DATE column. Its literals are TO_DATE expressions, which also serve as partition bounds.
 */
public class DateColumn extends Column {

    private static final String JAVA_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String SQL_FORMAT = "YYYY-MM-DD HH24:MI:SS";

    public DateColumn(Relation relation) {
        super(relation);
    }

    protected String getTypeDDL() {
        return "DATE";
    }

    /**
     * Generated columns carry no default; their values come from the loaders.
     */
    protected String getDefault() {
        return null;
    }

    /**
     * A Date, Calendar or epoch milliseconds as TO_DATE('2024-01-31 00:00:00', 'YYYY-MM-DD
     * HH24:MI:SS'); text is taken to be in that format already. Null gives NULL.
     */
    public String format(Object value) {

        if (value == null) {
            return "NULL";
        }
        String text;
        if (value instanceof Date) {
            text = new SimpleDateFormat(JAVA_FORMAT).format((Date) value);
        } else if (value instanceof Calendar) {
            text = new SimpleDateFormat(JAVA_FORMAT).format(((Calendar) value).getTime());
        } else if (value instanceof Number) {
            text = new SimpleDateFormat(JAVA_FORMAT).format(new Date(((Number) value).longValue()));
        } else {
            text = value.toString().trim();
        }
        return "TO_DATE('" + text.replace("'", "''") + "', '" + SQL_FORMAT + "')";
    }

    Column copyToRelation(Relation relation) {
        return copyCommon(new DateColumn(relation));
    }
}
