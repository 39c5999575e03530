package com.valvalia.pm.vmm.service.summary;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMInvalidKPILogicalNameException;
import com.valvalia.vmm.dbservice.DBViewColumn;

import java.math.BigDecimal;

/**
 * A KPI is a computation, defined by a formula comprising only built-in operations and counters, fields and/or other KPIs.
 * A KPI is frequently referred to as a "formula KPI".
 * The manner in which data values are optionally aggregated and otherwise bubbled up the KPI tree is determined on an operator-by-operator basis.
 * <p/>
 * The terms KPI, indicator, and derived field are used interchangeably in this component.
 * The CorrelatedCounter object is the equivalent of the generic notion of a KPI as below;
 * it exists as a more accessible handle on the otherwise convoluted infrastructure implied by the DBViewColumn.
 *
 */
public interface KPIDefinition extends DBViewColumn {

    /**
     * Aggregation method codes as returned by getAggregator and passed to
     * DictionaryItemDAO.hasAggregationMethod. They are single letters, so comparisons must match
     * the stored code exactly rather than a descriptive name.
     */
    public static final String AGGREGATION_METHOD_SUM = "S";
    /**
     * Average aggregation. Keep these values in step with the codes stored in the dictionary,
     * because changing them breaks lookups of existing fields.
     */
    public static final String AGGREGATION_METHOD_AVG = "A";

    /**
     * Used internally to identify the object.
     *
     * @return the object ID
     */
    int getId();

    /**
     * Returns the parent tech pack's key.
     *
     * @return the tech pack key
     */
    int getTechPack();

    /**
     * Sets the parent tech pack's key.
     *
     * @param techPackKey the tech pack key.
     */
    void setTechPack(int techPackKey);

    /**
     * Returns the entity for the KPI E.g. Cell, Link, or empty String if not available.
     *
     * @return the entity
     */
    String getEntity();

    /**
     * Returns the KPI's logical name.
     * You can assume that this name follows the format produced by NameCanonizer.
     * <p/>
     * This method returns the full name of the KPI.
     * <p/>
     * Note: you must not use this method if it is not available as it bears a distant possibility that there are only physical names.
     * <p/>
     * This method never really returns the logical name, it actually returns a naming convention that may or may not
     * look something like the logical field name.
     *
     * @return the KPI's logical full name (i.e. group-qualified name)
     */
    String getName();

    /**
     * Returns the KPI's logical full name (i.e. group-qualified name).
     *
     * @return the KPI's logical full name (i.e. group-qualified name)
     */
    String getFullName();

    /**
     * Returns the fully qualified logical name of the KPI before it was parsed to provide the name components.
     *
     * @return the unparsed full name
     */
    String getUnparsedFullName();

    /**
     * Retrieves the full (fully qualified logical name) name of this field for the specified tech pack (not level).
     * This is a name suitable for use as a database column alias in a query or view.
     *
     * @param groupName the group name
     * @return the full column name
     * @throws VMMException if <code>groupName</code> is null or empty.
     */
    String getFullColumnName(String groupName) throws VMMException;

    /**
     * Returns the logical component of the KPI's full name (i.e. group-qualified name).
     * This method evaluates the logical name and return what it believes to be the logical name.
     * If unable to determine if the full name has a logical name, an exception is thrown.
     * Use the unparsed full name if the logical name is not determinable through this method.
     *
     * @return the logical component of the KPI's full name
     * @throws VMMInvalidKPILogicalNameException if unable to determine if there is a logical name
     */
    String getLogicalColumnName() throws VMMInvalidKPILogicalNameException;

    /**
     * Returns the KPI's physical name.
     *
     * @param namesAreFullNames whether the names are full names
     * @return the KPI's physical name
     */
    String getPhysicalColumnName(boolean namesAreFullNames);

    /**
     * Returns the value type (i.e. the type of the data contained in this KPI).
     *
     * @return the value type
     */
    DataType getValueType();

    /**
     * Returns the number of digits expressed in the full precision representation of this item (KPI).
     *
     * @return the precision
     */
    Integer getPrecision();

    /**
     * Returns the number of digits expressed in the scale representation of this item (KPI).
     *
     * @return the scale
     */
    Integer getScale();

    /**
     * Returns the number of characters used to represent this item.
     *
     * @return the item length
     */
    Integer getLength();

    /**
     * Retrieves the field order, with which this KPI should appear relative to other KPIs (and fields) in the display mechanisms.
     *
     * @return the field order
     */
    Integer getFieldOrder();

    /**
     * Returns the minimum value for the type of data expressed by this item given the specified precision.
     * i.e. the smallest value that can be represented given the specified precision.
     *
     * @param numberOfDigits the number of expected digits in the value (precision)
     * @return the minimum value
     */
    BigDecimal getMinValue(Integer numberOfDigits);

    /**
     * Returns the maximum value for the type of data expressed by this item given the specified precision.
     * i.e. the largest value that can be represented given the specified precision.
     *
     * @param numberOfDigits the number of expected digits in the value (precision)
     * @return the maximum value
     */
    BigDecimal getMaxValue(Integer numberOfDigits);

    /**
     * @return the UUID of this KPI
     */
    String getUUID();

    /**
     * Generates the calculation source for the KPI.
     */
    void generateCalcSource();

    /**
     * Returns the optional description of this item.
     *
     * @return the optional description
     */
    String getDescription();

    /**
     * Returns the aggregation method applied to this item.
     *
     * @return the aggregation method
     */
    String getAggregator();

    /**
     * Returns the data source (e.g. queries that use this item should be directed to the specified
     * source with this item available).
     *
     * @return the data source
     */
    String getDataSource();

    /**
     * Returns the optional header text for this KPI.
     *
     * @return the optional header text
     */
    String getHeader();

    /**
     * Returns the optional secondary header text for this KPI.
     *
     * @return the optional secondary header text
     */
    String getHeader2();

    /**
     * Returns the colour value to be used when displaying this KPI.
     *
     * @return the KPI's colour value
     */
    int getColour();

    /**
     * Returns the bitmask that indicates the font styling to be used when displaying this item.
     *
     * @return the font styling bitmask
     */
    int getFontStyleMask();

    /**
     * Returns the vendor name to which this KPI corresponds.
     *
     * @return the vendor name
     */
    String getVendor();

    /**
     * Returns the calculation source held for this KPI, as produced by generateCalcSource or
     * supplied through setCalcSource.
     */
    String getCalcSource();

    /**
     * Replaces the calculation source directly. A later call to generateCalcSource may overwrite
     * this value.
     */
    void setCalcSource(String source);

    /**
     * Returns the table name from which this item's data comes.
     *
     * @return the table name
     */
    String getTable();

    /**
     * Change the table name from which this item's data comes.
     */
    void setTable(String table);

    /**
     * Returns 'true' if the this item is marked as 'Read Only'.
     * This property appears in association with a given view.
     * If you add a field to a view and look at the Read Only flag FormulaKPI has, it will say, "from view."
     * To determine the state of the property from view, you have to look up the view
     * and see what's up with its DBViewColumn for this field.
     *
     * @return Returns 'true' if the this item is marked as 'Read Only'
     */
    String isReadOnlyAsString();

    /**
     * Returns 'false' if the this item is marked as 'Not Null'.
     *
     * @return Returns 'false' if the this item is marked as 'Not Null'
     */
    String isNullOkAsString();

    /**
     * Returns 'true' if this item's properties are frozen.
     *
     * @return True if this item's properties are frozen
     */
    String isFrozenAsString();

    /**
     * Returns the 'default' value to be used for this item in the event that no value is provided (e.g. by equipment traffic).
     *
     * @return the default value
     */
    String getDefaultValue();

    /**
     * Returns the type of units this field measures.
     *
     * @return the units
     */
    String getUnits();

    /**
     * @param group the group name
     */
    void setGroup(String group);

    /**
     * Retrieves the name of the group for this KPI.
     *
     * @return the group name
     */
    String getGroup();

    /**
     * @param vendor the vendor name
     */
    void setVendor(String vendor);

    /**
     * @param classifierStr the classifier
     */
    public void setClassifier(String classifierStr);

    /**
     * @param name the KPI name
     */
    void setName(String name);

    /**
     * @param type the type name
     */
    void setType(String type);

    /**
     * @param aggregator the aggregation method
     */
    void setAggregator(String aggregator);

    /**
     * @param precision the precision
     */
    void setPrecision(Integer precision);

    /**
     * @param description the description
     */
    void setDescription(String description);

    /**
     * Returns a clone of the KPI definition with a null ID.
     */
    KPIDefinition cloneKPI();

    /**
     * Sets the UUID reported by getUUID. cloneKPI clears only the ID, so a clone needs its own
     * UUID set here if the two objects must be told apart.
     */
    void setUUID(String uuid);

    /**
     * Sets the entity, for example Cell or Link. getEntity documents an empty string, not null,
     * when no entity is available.
     */
    void setEntity(String entity);

    /**
     * Sets the technologies this KPI applies to.
     */
    public void setTechs(String[] techs);

    /**
     * Records the name of the KPI this one was derived from.
     */
    public void setSourceKPIName(String sourceKPIName);
}
