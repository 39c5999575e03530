/*
 * Stand-in for the KPI expression library's rate qualifier (com.watchmark.common.expressions.kpi),
 * which is not available: the token that goes before the rate in a KPI full name, e.g. "bh" for the
 * busy-hour groups. Plain summary groups have the qualifier NONE, whose text is null.
 */
package com.watchmark.common.expressions.kpi;

public final class RateQualifier {
    public static final RateQualifier NONE = new RateQualifier("", null);
    public static final RateQualifier BUSY_HOUR = new RateQualifier("BH", "bh");

    private final String code;
    private final String text;

    private RateQualifier(String code, String text) {
        this.code = code;
        this.text = text;
    }

    /** "" for no qualifier, "BH" for busy hour. */
    public String getCode() {
        return code;
    }

    /** The name token, or null when no qualifier goes into the name. */
    public String getText() {
        return text;
    }

    /** Case-insensitive lookup by code or text; null or "" give NONE, and null for unknown values. */
    static RateQualifier find(String value) {
        if (value == null || value.length() == 0) {
            return NONE;
        }
        if (BUSY_HOUR.code.equalsIgnoreCase(value) || BUSY_HOUR.text.equalsIgnoreCase(value)) {
            return BUSY_HOUR;
        }
        return null;
    }
}
