package com.valvalia.pm.vmm.service.summary;

import com.valvalia.pm.vmm.service.spi.dictionary.model.FieldData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData;
import com.watchmark.common.expressions.kpi.KPINameSplitter;
import com.watchmark.common.expressions.kpi.Rate;

import java.util.Properties;

/**
 * <p/>
 * This class provide several handy methods mainly used by VMMSummaryBOImpl and SummaryTableDataDAO
 *
 */
public class VMMSummaryHelper {

    /**
     * Suffix appended to the base name when the target rate is raw. For example, a base name X
     * gives X_TAB.
     */
    private static final String TRAFFIC_TABLE_SUFFIX = "_TAB";
    /**
     * Matched case-sensitively by the field-name builders through equals, but case-insensitively
     * by buildSummaryTableName through equalsIgnoreCase. So "RAW" omits the interval from a table
     * name but not from a field name.
     */
    private static final String RAW_INTERVAL = "raw";

    /**
     * Builds a summary field full name from a source field full name;
     * E.g. TECHNOLOGY=GSM;ENTITY=BSC;INTERVAL=LT;NAME=Cell_Attempts
     * This method gets the overridden properties from a properties collection if specified.
     * The name and source field components will be replaced by the corresponding properties.
     *
     * @param sourceFullName the full name of the source field/KPI from which to build the summary field name
     * @param targetRate     the target rate for the summary field name
     * @param properties     to override the new summary field name, may be null.
     * @return the full name of the summary field
     */
    public static String buildSummaryFieldName(String sourceFullName,
                                               String targetRate,
                                               Properties properties) {
        // Both arguments are checked before any parsing, so bad input fails with
        // IllegalArgumentException rather than a null dereference deeper in the splitter.
        if (sourceFullName == null || sourceFullName.length() == 0) {
            throw new IllegalArgumentException(VMMSummaryHelper.class +
                    "#buildSummaryFieldFullName: the specified sourceFullName cannot be null or empty");
        }
        if (targetRate == null || targetRate.length() == 0) {
            throw new IllegalArgumentException(VMMSummaryHelper.class +
                    "#buildSummaryFieldFullName: the specified targetRate cannot be null or empty");
        }
        // The name is split into tokens and then resolved into named components such as vendor,
        // classifier and name. Later overrides apply to the resolved set only.
        String[] sourceFieldPropsOri = KPINameSplitter.extractNameTokens(sourceFullName);
        Properties sourceFieldProps = KPINameSplitter.resolveNameComponents(sourceFieldPropsOri);

        // Now replace the vendor and name with the overridden properties if any
        // specified.
        if (properties != null) {
            // Overrides are copied in wholesale, so any key in the properties, not only vendor and
            // name, replaces the parsed value.
            sourceFieldProps.putAll(properties);
            // If there is an aggregator present.
            String s = properties.getProperty("aggregator");
            // The aggregator prefix is applied after the override, so it wraps any overridden
            // name. For example, aggregator "S" and name "Attempts" give "S_Attempts".
            if (s != null && s.length() > 0) {
                sourceFieldProps.put("name", new StringBuffer(30).append(s)
                        .append("_").append(sourceFieldProps.getProperty("name")).toString());
            }
        }

        // Vendor management
        String vendorName = sourceFieldProps.getProperty("vendor");
        // Vendor defaulting happens only when properties are given. With null properties, a
        // missing vendor stays null.
        if (properties != null) {
            // We may need to append a vendor (if the source does not have one).
            Boolean overrideVendor = (Boolean) properties.get("override_vendor");
            // A vendor that is already present is never replaced. "Neutral" is used only when the
            // vendor is empty and override_vendor is Boolean.TRUE. A non-Boolean value under that
            // key causes a ClassCastException.
            if (vendorName == null || vendorName.length() == 0) {
                if (overrideVendor != null && overrideVendor.booleanValue()) {
                    vendorName = "Neutral";
                }
            }
        }

        // Build the full name. First, if the target rate is raw, doe not specify an interval
        // in the name.
        String fullName = targetRate.equals(RAW_INTERVAL) ?
                FieldData.getFullName(vendorName, sourceFieldProps.getProperty("classifier"),
                        null, sourceFieldProps.getProperty("name"))
                :
                FieldData.getFullName(vendorName, sourceFieldProps.getProperty("classifier"),
                        Rate.isSupported(targetRate) ? Rate.toGroupShortNameForSummary(targetRate) : null,
                        sourceFieldProps.getProperty("name"));

        // An unsupported target rate produces a name with no interval, the same as the raw case.
        return fullName;
    }

    /**
     * Same as  buildSummaryFieldName except that this method
     * always includes the interval of the supplied target rate in the name, even for the raw rate.
     *
     * @param sourceFullName the full name of the source field/KPI
     * @param targetRate     the target rate for the summary field name
     * @param properties     to override the new summary field name, may be null.
     * @return the full name of the summary field
     */
    public static String buildSummaryFieldNameTarget(String sourceFullName,
                                                     String targetRate,
                                                     Properties properties) {
        // The checks, the parsing and the override steps repeat buildSummaryFieldName exactly.
        // Only the final step differs, so changes to either method should be made in both.
        if (sourceFullName == null || sourceFullName.length() == 0) {
            throw new IllegalArgumentException(VMMSummaryHelper.class +
                    "#buildSummaryFieldFullName: the specified sourceFullName cannot be null or empty");
        }
        if (targetRate == null || targetRate.length() == 0) {
            throw new IllegalArgumentException(VMMSummaryHelper.class +
                    "#buildSummaryFieldFullName: the specified targetRate cannot be null or empty");
        }

        // The name is parsed the same way as in buildSummaryFieldName.
        String[] sourceFieldPropsOri = KPINameSplitter.extractNameTokens(sourceFullName);
        Properties sourceFieldProps = KPINameSplitter.resolveNameComponents(sourceFieldPropsOri);

        // Now replace the vendor and name with the overridden properties if any
        // specified.
        if (properties != null) {
            // Overrides replace the parsed components before the aggregator prefix is added.
            sourceFieldProps.putAll(properties);
            // If there is an aggregator present.
            String s = properties.getProperty("aggregator");
            // The prefix is joined with an underscore to the name as it stands after overrides.
            if (s != null && s.length() > 0) {
                sourceFieldProps.put("name", new StringBuffer(30).append(s)
                        .append("_").append(sourceFieldProps.getProperty("name")).toString());
            }
        }

        // Vendor management
        String vendorName = sourceFieldProps.getProperty("vendor");
        // Vendor defaulting applies only when properties are non-null.
        if (properties != null) {
            // We may need to append a vendor (if the source does not have one).
            Boolean overrideVendor = (Boolean) properties.get("override_vendor");
            // The existing vendor is kept. "Neutral" fills in only when it is empty and
            // override_vendor is true.
            if (vendorName == null || vendorName.length() == 0) {
                if (overrideVendor != null && overrideVendor.booleanValue()) {
                    vendorName = "Neutral";
                }
            }
        }

        // Build the full name.
        String fullName = FieldData.getFullName(vendorName, sourceFieldProps.getProperty("classifier"),
                Rate.isSupported(targetRate) ? Rate.toGroupShortNameForSummary(targetRate) : null,
                sourceFieldProps.getProperty("name"));

        // There is no raw special case here. The interval is omitted only when Rate.isSupported
        // rejects the target rate.
        return fullName;
    }

    /**
     * Constructs a summary name from the supplied logical traffic table
     * and target rate. If the target rate is RAW, the constructed name will have
     * the '_TAB' postfix.
     *
     * @param logicalTableName the logical traffic table name
     * @param targetRate       the target rate
     * @return java.lang.String
     */
    public static String buildSummaryTableName(String logicalTableName, String targetRate) throws IllegalArgumentException {
        // A null targetRate causes a NullPointerException here, because it is not checked first.
        if (targetRate.equalsIgnoreCase(RAW_INTERVAL)) {
            // For the raw rate, only the base name is used and the traffic table suffix is added.
            return new StringBuffer(40).append(SummaryTableData.extractBaseName(logicalTableName))
                    .append(TRAFFIC_TABLE_SUFFIX)
                    .toString();
        } else {
            // For any other rate, the name is built by SummaryTableData from the logical name and
            // the rate.
            return SummaryTableData.buildSummaryName(logicalTableName, targetRate);
        }
    }
}
