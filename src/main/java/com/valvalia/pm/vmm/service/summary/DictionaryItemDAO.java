package com.valvalia.pm.vmm.service.summary;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ExpressionData;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMSummaryException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMUnknownTableException;
import com.valvalia.util.mangler.FieldNameMangler;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Configuration entities are everything that is independent of a specific traffic feed.
 * Things like KPIs, tech packs, client systems, etc, are all configuration entities. Configuration entities are stored in the dictionary repository.
 *
 */
public interface DictionaryItemDAO {
    /**
     * Retrieves the table definition for the specified table.
     * @param tableName the table name (without any prefixes)
     * @return the TableDefinition
     * @throws VMMUnknownTableException if the table does not exist in the database
     * @throws VMMSummaryException if an error occurs
     */
    public TableDefinition retrieveTableDefinition(String tableName) throws VMMUnknownTableException, VMMSummaryException;

    /**
     * Creates the definition for the specified summary. A new record is created in Summary_Dictionary table.
     * @param od the SummaryDefinition
     * @throws VMMSummaryException if an error occurs
     */
    void insertSummaryDefinition(SummaryDefinition od) throws VMMSummaryException;

    /**
     * Removes the Summary_Dictionary entries that correspond to the specified summary definition.
     * @param name the summary name
     * @throws VMMSummaryException if an error occurs
     */
    void deleteSummaryDefinition(String name) throws VMMSummaryException;

    /**
     * Removes the UDC entries for the named summary within the given owning pack. Unlike
     * deleteSummaryDefinition, the pack is part of the key, so the same summary name under a
     * different pack is left alone.
     */
    void deleteSummaryUDC(String name, String owningPack) throws VMMSummaryException;

    /**
     * Indicates whether the specified summary exists.
     * @param sTable the summary name
     * @return True if the summary exists
     * @throws VMMSummaryException if an error occurs
     */
    boolean summaryExists(String sTable) throws VMMSummaryException;

    /**
     * Indicates whether the specified KPI exists in any tech pack.
     * @param kpi the KPIDefinition
     * @return True if the KPI exists
     * @throws VMMSummaryException if an error occurs
     */
    boolean kpiExists(KPIDefinition kpi) throws VMMSummaryException;

    /**
     * Registers the supplied KPI.
     * <p/>
     * If the replace argument is True, the implementation must remove any previous
     * KPI records from the Group_Dictionary table.
     *
     * @param kpi     the KPIDefinition
     * @param replace true to replace KPI definitions, false otherwise
     * @throws VMMSummaryException if an error occurs
     */
    void insertKPI(KPIDefinition kpi, boolean replace) throws VMMSummaryException;

    /**
     * Inserts the simple KPIs for the specified summary definition.
     * @param od the SummaryDefinition
     * @return the collection of KPIDefinitions for the summary
     * @throws VMMSummaryException if an error occurs
     */
    Collection insertSimpleKPIs(SummaryDefinition od) throws VMMSummaryException;

    /**
     * Returns the name of the summary to which the specified KPI belongs.
     * @param kpi the KPIDefinition
     * @return the name of the summary
     * @throws VMMSummaryException if an error occurs
     */
    String retrieveSummary(KPIDefinition kpi) throws VMMSummaryException;

    /**
     * Returns the KPI definitions for the specified summary.
     * @param od the SummaryDefinition
     * @return a collection of KPI definitions
     * @throws VMMSummaryException if an error occurs
     */
    Collection createKPIs(SummaryDefinition od) throws VMMSummaryException;

    /**
     * Retrieves the KPI definitions for the specified summary.
     * @param od the SummaryDefinition
     * @return a collection of KPI definitions
     * @throws VMMSummaryException if an error occurs
     */
    Collection retrieveKPIs(SummaryDefinition od) throws VMMSummaryException;

    /**
     * Retrieves the KPI definitions for the specified tech pack.
     * @param techPack  the tech pack name
     * @param groupName the KPI group to which the KPI belongs
     * @return a Collection of KPI definitions
     * @throws VMMSummaryException if an error occurs
     */
    Collection retrieveKPIs(String techPack, String groupName) throws VMMSummaryException;


    /**
     * Retrieves the specified KPI.
     * @param kpi     the unparsed full name of the KPI
     * @param summary the summary (up to the level of table) to which the KPI belongs
     * @return the matching KPI definition
     * @throws VMMSummaryException if an error occurs
     */
    ExpressionData retrieveKPI(String kpi, String summary) throws VMMSummaryException;

    /**
     * Fetches the definition for the specified KPI as an {@link ExpressionData} object
     * @param techPack  the tech pack to which KPI belongs
     * @param fullName  the unparsed full name of the KPI
     * @param groupName the KPI group
     * @return the ExpressionData for the KPI, or null if the KPI is not found
     * @throws VMMSummaryException if error reading from database
     */
    public ExpressionData retrieveKPI(String techPack, String fullName, String groupName) throws VMMSummaryException;


    /**
     * Returns the key for the 'user' tech pack.
     * @return the key for the 'user' tech pack
     * @throws VMMSummaryException if an error occurs
     */
    int getUserTechPack() throws VMMSummaryException;

    /**
     * Retrieves the name of the Traffic Interval table to which the specified Summary is attached.
     * @param sTable the Summary name
     * @return the name of the Traffic Interval table
     * @throws VMMSummaryException if an error occurs
     */
    String retrieveSourceTable(String sTable) throws VMMSummaryException;

    /**
     * Compiles the source expressions for all relevant KPIs for each age-out table.
     * @throws VMMException if an error occurs
     */
    void compileKPIs() throws VMMException;

    /**
     * Returns the requested data type Object, or DataType.UNKNOWN if an unrecognized type was specified.
     * @param dataTypeName the name of the data type
     * @return the requested data type Object
     */
    DataType getDataType(String dataTypeName);

    /**
     * Returns the largest possible column size (in characters) used in the Definition repository, or Integer.MAX_VALUE if there are no limitations.
     * @return the largest possible column size
     */
    Integer getMaxColumnLength();

    /**
     * Retrieves information about the columns in the specified table/view in the Definition database.
     * @param tableOrTechPack a table or techpack
     * @return a map containing the columns
     * @throws VMMException if an error occurs
     */
    Map getSummaryColumns(String tableOrTechPack) throws VMMException;

    /**
     * Returns True if the specified field supports the specified aggregation method E.g. hasAggregationMethod("Attempts","S");
     * @param fieldName  the field in question
     * @param aggrMethod the aggregation method code
     * @return True if the field supports the method, false otherwise
     * @throws VMMException if an error occurs
     */
    boolean hasAggregationMethod(String fieldName, String aggrMethod) throws VMMException;

    /**
     * Returns the columns representing the secondary keys for the specified table and interval.
     * @param sTable   the summary/table
     * @param interval the summary interval
     * @return the secondary keys, or null if none exist
     * @throws VMMSummaryException if an error occurs
     */
    List getSecondaryKeys(String sTable, String interval) throws VMMSummaryException;

    /**
     * Returns the columns representing the primary key for the specified summary/table.
     * If the table's primary key has more than one column, this method returns the first column only.
     * @param summaryOrTableName the summary/table for which to determine the primary key
     * @return the name of the primary key column, or null if none is defined
     * @throws VMMSummaryException if an error occurs
     */
    String getPrimaryKey(String summaryOrTableName) throws VMMSummaryException;

    /**
     * Creates any needed resources for mangling all table/field names.
     * <p/>
     * Call this method at the beginning of processing for the specified summary definitions.
     *
     * @param od SummaryDefinition
     */
    void startManglingSession(SummaryDefinition od);

    /**
     * Cleans up resources allocated during the mangling session.
     * <p/>
     * Call this method at the end of processing for the specified summary definitions.
     *
     * @param od SummaryDefinition
     */
    void endManglingSession(SummaryDefinition od);

    /**
     * Returns the current FieldNameMangler if available or null.
     *
     * @return FieldNameMangler
     */
    FieldNameMangler getFieldNameMangler();

    /**
     * Returns the length of the entity ID column in the named traffic table. The separate
     * VMMUnknownTableException lets callers tell a missing table apart from other failures, as
     * retrieveTableDefinition does.
     */
    int retrieveTrafficTableEntityIDLength(String trafficTableName) throws VMMUnknownTableException, VMMException;
}
