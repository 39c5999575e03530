package com.valvalia.vmm.dbservice.object;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A DATE column. Its literals are TO_DATE expressions, which also serve as partition bounds.
 */
public class DateColumn extends Column {

    /**
     * Must give the same layout as SQL_FORMAT, since TO_DATE parses this text with it.
     */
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
     * A date, as the partition bounds are given, as TO_DATE('2024-01-31 00:00:00', 'YYYY-MM-DD
     * HH24:MI:SS').
     */
    public String format(Object value) {
        // A new SimpleDateFormat per call, since the class is not thread-safe; the date is written
        // in the JVM's default time zone.
        return "TO_DATE('" + new SimpleDateFormat(JAVA_FORMAT).format((Date) value) + "', '" + SQL_FORMAT + "')";
    }

    Column copyToRelation(Relation relation) {
        return copyCommon(new DateColumn(relation));
    }
}
