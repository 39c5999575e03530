package com.valvalia.pm.vmm.service.spi.dictionary.model;

import com.valvalia.vmm.dbservice.object.DataType;
import com.watchmark.common.expressions.kpi.Rate;

/**
 * A column of a summary table, derived from a peg of its source table. It keeps the source peg's
 * vendor, classifier, group and name, so the dictionary can link the two, while its own group is
 * the summary group of the rate.
 */
public class SummaryPegData extends PegData {

    private String sourceTable = null;

    private String sourceVendor = null;

    private String sourceKPIClassifier = null;

    private String sourceKPIGroup = null;

    public SummaryPegData() {
    }

    /**
     * The summary column of the given peg in the given summary table. It takes the peg's
     * attributes except its id, its group becomes the summary group of the rate and its UUID is
     * generated anew for the summary name. An averaged peg is stored as a float and a summed one
     * gets the longest column length, as for summaries read from the dictionary.
     */
    public SummaryPegData(PegData source, SummaryTableData summary) {

        // The column attributes are copied first, so the summary values set below replace the ones
        // taken from the source.
        copyColumnAttributes(source);
        setTechPack(source.getTechPack());
        setSourceTable(source.getTable());
        setSourceVendor(source.getVendor());
        setSourceKPIName(source.getName());
        setSourceKPIClassifier(source.getClassifier());
        // An unsupported group is not kept, so getSourcePeg then builds the source name with a
        // null group.
        if (Rate.isGroupSupported(source.getGroup())) {
            setSourceKPIGroup(source.getGroup());
        }

        setTable(summary.getName());
        // getSummaryType must not return null, or getSummaryGroup throws IllegalArgumentException.
        setGroup(getSummaryGroup(summary.getSummaryType()));
        // These checks read the aggregator copied from the source peg. The float type and the
        // longest length replace the copied values.
        if (AGGREGATION_METHOD_AVG.equals(getAggregator())) {
            setDataType(DataType.FLOAT);
        }
        if (AGGREGATION_METHOD_SUM.equals(getAggregator())) {
            setLength(ColumnData.MAX_COLUMN_LENGTH);
        }
        // The UUID needs the entity, data type and name. If any of them is missing, the UUID is
        // set to null instead of being kept.
        if (getEntity() != null && getDataType() != null && getName() != null) {
            generateUUID();
        } else {
            setUUID(null);
        }
    }

    public void setSourceTable(String sourceTable) {
        this.sourceTable = sourceTable;
    }

    public void setSourceVendor(String sourceVendor) {
        this.sourceVendor = sourceVendor;
    }

    public void setSourceKPIClassifier(String sourceKPIClassifier) {
        this.sourceKPIClassifier = sourceKPIClassifier;
    }

    public void setSourceKPIGroup(String sourceKPIGroup) {
        this.sourceKPIGroup = sourceKPIGroup;
    }

    /**
     * The dictionary name of the source peg: '&' followed by its full name built from the source
     * vendor, classifier, group and name, as the source column is stored. Null while the source
     * name is unknown.
     */
    public String getSourcePeg() {

        // An empty source name counts as unknown, just like null.
        if (sourceKPIName == null || sourceKPIName.length() == 0) {
            return null;
        }
        return convertToColumnName(getFullName(sourceVendor, sourceKPIClassifier, sourceKPIGroup, sourceKPIName));
    }

    /**
     * The short code of the summary field group of a rate, upper case: HSM, DSM, WSM or MSM. It is
     * also the suffix of the summary table names.
     */
    public static String getSummaryGroup(Rate rate) {

        if (rate == null) {
            throw new IllegalArgumentException("SummaryPegData#getSummaryGroup: the rate is null");
        }
        return Rate.toGroupShortNameForSummary(rate.getName()).toUpperCase();
    }
}
