/*
 * Stand-in for the KPI expression library's rate type (com.watchmark.common.expressions.kpi),
 * which is not available. It holds the naming rules of the summary rates:
 *
 *   rate     code  name/text  trunc code  summary group  busy-hour group
 *   raw      R     raw        (none)      -              -
 *   hourly   H     hourly     HH          HSM            -
 *   daily    D     daily      DD          DSM            DBH
 *   weekly   W     weekly     IW          WSM            WBH
 *   monthly  M     monthly    MM          MSM            MBH
 *
 * The group codes are the wmd_field_group.field_group_short values of the summary field groups.
 * A KPI whose group is one of them carries the rate name, and for busy-hour groups the qualifier
 * "bh" before it, in its full name: vendor.classifier[.bh].rate.name (see KPINameSplitter). Raw
 * data is no summary: raw has no group, is not "supported" and never appears in a KPI name.
 */
package com.watchmark.common.expressions.kpi;

public final class Rate implements Frequency {
    public static final Rate raw = new Rate("R", "raw", null, null);
    public static final Rate hourly = new Rate("H", "hourly", "HH", "HSM");
    public static final Rate daily = new Rate("D", "daily", "DD", "DSM");
    public static final Rate weekly = new Rate("W", "weekly", "IW", "WSM");
    public static final Rate monthly = new Rate("M", "monthly", "MM", "MSM");

    private static final Rate[] RATES = { raw, hourly, daily, weekly, monthly };

    /** The field groups that carry a rate in the KPI name. */
    private static final Group[] GROUPS = {
        new Group(hourly.summaryGroup, hourly, RateQualifier.NONE),
        new Group(daily.summaryGroup, daily, RateQualifier.NONE),
        new Group(weekly.summaryGroup, weekly, RateQualifier.NONE),
        new Group(monthly.summaryGroup, monthly, RateQualifier.NONE),
        new Group("DBH", daily, RateQualifier.BUSY_HOUR),
        new Group("WBH", weekly, RateQualifier.BUSY_HOUR),
        new Group("MBH", monthly, RateQualifier.BUSY_HOUR)
    };

    private final String code;
    private final String name;
    private final String truncCode;
    private final String summaryGroup;

    private Rate(String code, String name, String truncCode, String summaryGroup) {
        this.code = code;
        this.name = name;
        this.truncCode = truncCode;
        this.summaryGroup = summaryGroup;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The interval word handed to the summary service, e.g. "daily". */
    public String getText() {
        return name;
    }

    /** The text with a capital first letter, e.g. "Daily". */
    public String getCapitalizedText() {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** The Oracle TRUNC format of the rate's period, e.g. "DD"; null for raw data. */
    public String getTruncCode() {
        return truncCode;
    }

    public String toString() {
        return name;
    }

    /**
     * Finds a rate by its code ("D"), its name or text ("daily"), ignoring case and surrounding
     * blanks; null if the value is null or unknown.
     */
    public static Rate getRate(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        for (int i = 0; i < RATES.length; i++) {
            if (RATES[i].code.equalsIgnoreCase(v) || RATES[i].name.equalsIgnoreCase(v)) {
                return RATES[i];
            }
        }
        return null;
    }

    /** True if getRate knows the value and the rate has a summary group (all but raw). */
    public static boolean isSupported(String rate) {
        return toGroupShortName(rate) != null;
    }

    /** True if the field group (any case) is one of the summary or busy-hour groups. */
    public static boolean isGroupSupported(String group) {
        return findGroup(group) != null;
    }

    /** The summary field group of a rate given in any form getRate takes; null for raw or unknown. */
    public static String toGroupShortName(String rate) {
        Rate r = getRate(rate);
        return r == null ? null : r.summaryGroup;
    }

    /** As toGroupShortName, but a rate that is not supported is an IllegalArgumentException. */
    public static String toGroupShortNameForSummary(String rate) {
        String group = toGroupShortName(rate);
        if (group == null) {
            throw new IllegalArgumentException("Rate.toGroupShortNameForSummary: not a summary rate: " + rate);
        }
        return group;
    }

    /** The qualifier code of a supported group: "" for summaries, "BH" for busy hours. */
    public static String toQualifierCode(String group) {
        return getGroup(group).qualifier.getCode();
    }

    /** The code of the rate of a supported group, e.g. "D" for DSM and DBH. */
    public static String toRateShortCode(String group) {
        return getGroup(group).rate.code;
    }

    /** The qualifier for a code from toQualifierCode (also takes its text); never null. */
    public static RateQualifier getRateQualifier(String qualifierCode) {
        RateQualifier q = RateQualifier.find(qualifierCode);
        if (q == null) {
            throw new IllegalArgumentException("Rate.getRateQualifier: unknown qualifier: " + qualifierCode);
        }
        return q;
    }

    /** The summary rate whose name is exactly this KPI-name token, or null. */
    static Rate findByName(String token) {
        for (int i = 0; i < RATES.length; i++) {
            if (RATES[i].summaryGroup != null && RATES[i].name.equals(token)) {
                return RATES[i];
            }
        }
        return null;
    }

    /** The group code for a rate and qualifier, e.g. (daily, BUSY_HOUR) gives "DBH"; null if none. */
    static String toGroup(Rate rate, RateQualifier qualifier) {
        for (int i = 0; i < GROUPS.length; i++) {
            if (GROUPS[i].rate == rate && GROUPS[i].qualifier == qualifier) {
                return GROUPS[i].code;
            }
        }
        return null;
    }

    private static Group findGroup(String group) {
        if (group == null) {
            return null;
        }
        String g = group.trim();
        for (int i = 0; i < GROUPS.length; i++) {
            if (GROUPS[i].code.equalsIgnoreCase(g)) {
                return GROUPS[i];
            }
        }
        return null;
    }

    private static Group getGroup(String group) {
        Group g = findGroup(group);
        if (g == null) {
            throw new IllegalArgumentException("Rate: not a summary or busy-hour field group: " + group);
        }
        return g;
    }

    private static final class Group {
        final String code;
        final Rate rate;
        final RateQualifier qualifier;

        Group(String code, Rate rate, RateQualifier qualifier) {
            this.code = code;
            this.rate = rate;
            this.qualifier = qualifier;
        }
    }
}
