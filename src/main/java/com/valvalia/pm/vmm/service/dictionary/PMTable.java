/*
 * Collects column definitions for a performance-measurement table and turns them into typed
 * columns and keys on a Relation. Callers feed KPI definitions through addColumns, which converts
 * each to ColumnData, drops duplicates and gives it a field order; subclasses then build a
 * Relation with addPrimaryKey, namePrimaryKeyConstraint, addSecondaryKeysToPrimaryKeys and one of
 * the addColumnsToRelation variants, which walk the columns sorted by field order. The state
 * shared between these steps is columnSet, secondaryList and the UUID flag, which is read both
 * while converting KPIs and again while naming columns.
 */
package com.valvalia.pm.vmm.service.dictionary;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ColumnData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.PegData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SecondaryTableKeyData;
import com.valvalia.pm.vmm.service.summary.KPIDefinition;
import com.valvalia.vmm.dbservice.object.Column;
import com.valvalia.vmm.dbservice.object.DataType;
import com.valvalia.vmm.dbservice.object.DateColumn;
import com.valvalia.vmm.dbservice.object.FloatColumn;
import com.valvalia.vmm.dbservice.object.Key;
import com.valvalia.vmm.dbservice.object.NumericColumn;
import com.valvalia.vmm.dbservice.object.OracleID;
import com.valvalia.vmm.dbservice.object.Relation;
import com.valvalia.vmm.dbservice.object.StringColumn;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class PMTable
{

    protected static final CTLogger logger = LoggingManager.getLogger(PMTable.class);

    // relation entityname
    public abstract String getEntity();

    // table name
    public abstract String getName();

    public abstract String getPrimaryKey();

    /**
     * Default length of the main primary key column built by addPrimaryKey; subclasses may
     * override it.
     */
    public int getPrimaryKeyLength()
    {
        return 50;
    }

    /**
     * Holds ColumnData entries in the order they were added; duplicates are kept out by the
     * contains check in addColumn(ColumnData), so duplicate means equal by ColumnData.equals.
     */
    protected ArrayList columnSet = new ArrayList();

    /**
     * When true, traffic columns are named by their UUID instead of their column name; the
     * constructor value replaces this default.
     */
    private boolean useUUIDForTrafficColumns = true;

    /**
     * Set this before addColumns and before building the relation, because the flag is read both
     * when KPIs are converted to PegData and when column names are chosen; changing it in between
     * mixes the two naming schemes.
     */
    public void setUseUUIDForTrafficColumns(boolean value)
    {

        useUUIDForTrafficColumns = value;

    }

    protected PMTable(boolean useUUIds)
    {
        useUUIDForTrafficColumns = useUUIds;
    }

    /**
     * Float defaults: precision 20 when the data gives none, precision capped at 38, and scale 5
     * when the data gives none.
     */
    private static final int FLOAT_PRECISION_DEFAULT = 20;
    private static final int FLOAT_PRECISION_MAX = 38;
    private static final int FLOAT_SCALE_DEFAULT = 5;

    /**
     * Builds one typed column on the table for the given data and returns it, or null when the
     * table already has a column of that name or the data type is not INT, FLOAT, STRING, ENUM or
     * DATE; callers leave null results out of their maps.
     */
    private Column addColumn(ColumnData data, Relation table)
    {

        String columnName = null;
        // The UUID is used only when the flag is on, the field is not marked non-UUID and this
        // table is not an ENTITY table, so entity tables always get plain column names.
        if (useUUIDForTrafficColumns && !data.isNonUUIDField() && (TableType.ENTITY != this.getTableType()))
            columnName = data.getUUID();
        else
            columnName = data.getColumn();

        // A repeated name is skipped rather than failing, so the first column data with a given
        // name wins.
        if (table.hasColumn(columnName))
        {
            if (logger.isDebug4On())
            {
                logger.debug4("relation: " + table.getID().getName() + " already has a column with name: "
                        + columnName + ". Continuing with next...");
            }
            return null;
        }

        DataType datatype = data.getDataType();

        if (datatype == DataType.INT)
        {
            // Busy hour tables are recognised by name alone (a name ending in BH); their integer
            // columns become FLOAT columns with no precision or scale set here.
            if (TableType.isBusyHourTable(table.getID().getName()))
            {
                // busy hour tables store integer columns as FLOAT
                FloatColumn bhColumn = new FloatColumn(table);
                bhColumn.setName(columnName);
                return bhColumn;
            }
            else
            {
                NumericColumn column = new NumericColumn(table);
                column.setName(columnName);
                if (data.getPrecision() != null)
                {
                    // Summed columns in daily, weekly or monthly summary tables get 5 extra digits
                    // of precision, e.g. a declared precision of 10 becomes 15; other tables and
                    // aggregators keep the declared precision.
                    if ((TableType.SUMMARY_DAILY == this.getTableType() ||
                            TableType.SUMMARY_WEEKLY == this.getTableType() ||
                            TableType.SUMMARY_MONTHLY == this.getTableType()) && 
                            data.getAggregator().equalsIgnoreCase("S")) {
                        column.setPrecision(data.getPrecision().intValue() + 5);
                    }
                    else
                    {
                        column.setPrecision(data.getPrecision().intValue());
                    }
                }
                if (data.getScale() != null)
                {
                    column.setScale(data.getScale());
                }
                return column;
            }
        }
        else if (datatype == DataType.FLOAT)
        {
            FloatColumn column = new FloatColumn(table);
            column.setName(columnName);
            if (data.getPrecision() != null)
            {
                // Float precision is the declared value plus 5, capped at FLOAT_PRECISION_MAX: 20
                // becomes 25, while 36 would be 41 and is capped to 38.
                int precisionValue = data.getPrecision().intValue() + 5;
                if (precisionValue < FLOAT_PRECISION_MAX)
                {
                    column.setPrecision(precisionValue);
                }
                else
                {
                    column.setPrecision(FLOAT_PRECISION_MAX);
                }
            }
            else
            {
                column.setPrecision(FLOAT_PRECISION_DEFAULT);
            }
            if (data.getScale() != null)
            {
                column.setScale(data.getScale());
            }
            else
            {
                column.setScale(FLOAT_SCALE_DEFAULT);
            }

            return column;
        }
        else if (datatype == DataType.STRING)
        {
            StringColumn column = new StringColumn(table);
            column.setName(columnName);
            column.setLength(data.getLength());
            return column;
        }
        else if (datatype == DataType.ENUM)
        {
            // ENUM values are stored as string columns, but no length is taken from the data here.
            StringColumn column = new StringColumn(table);
            column.setName(columnName);
            return column;
        }
        else if (datatype == DataType.DATE)
        {
            DateColumn column = new DateColumn(table);
            column.setName(columnName);
            return column;
        }
        // Unrecognised data types produce no column.
        return null;
    }

    /**
     * Returns false and logs when an equal ColumnData is already registered, otherwise appends it
     * with a field order and returns true.
     */
    protected boolean addColumn(ColumnData data)
    {

        if (columnSet.contains(data))
        {
            logger.debug4("Column " + data.getColumn() + " already defined in table " + getName());
            return false;
        }

        addColumnData(data);

        return true;
    }

    /**
     * KPIs that already are ColumnData are used as they are; any other KPI is wrapped in a PegData
     * built with the current UUID flag.
     */
    private ColumnData convertToColumnData(KPIDefinition kpi, boolean useUUIDs)
    {
        if (kpi instanceof ColumnData)
        {
            return (ColumnData) kpi;
        }
        return new PegData(kpi, useUUIDs);
    }

    /**
     * Throws on a null collection or on the first element that is not a KPIDefinition; elements
     * before that element stay added, and duplicates are skipped without error.
     */
    public void addColumns(Collection columns) throws VMMException
    {
        if (columns == null)
        {
            throw new VMMException(getClass() + " - addColumns: the specified collection is null");
        }
        Iterator it = columns.iterator();
        Object column = null;
        for (; it.hasNext();)
        {
            column = it.next();
            if (!(column instanceof KPIDefinition))
            {
                throw new VMMException(getClass() + "- addColumns: column " + column
                        + " must implement " + KPIDefinition.class + " (is a " + column.getClass() + ")");
            }
            addColumn(convertToColumnData((KPIDefinition) column, useUUIDForTrafficColumns));
        }
    }

    private final String pkType = "string";

    /**
     * Creates the single string primary key column, named by getPrimaryKey in upper case and sized
     * by getPrimaryKeyLength; it must run before namePrimaryKeyConstraint, which renames the key
     * this column joins.
     */
    protected final void addPrimaryKey(Relation table)
    {
        if ("string".equalsIgnoreCase(pkType))
        {
            StringColumn pKey = new StringColumn(table);
            pKey.setName(this.getPrimaryKey().toUpperCase());
            pKey.setLength(this.getPrimaryKeyLength());
            pKey.addToPrimaryKey();
        }
        else
        {
            logger.debug4("Unexpected type for primary key column: " + pkType
                    + "(only string values allowed)");
        }
    }

    public List getSecondaryList()
    {
        return secondaryList;
    }

    protected List secondaryList = new ArrayList();

    /**
     * Keys are appended without any duplicate check; addSecondaryKeysToPrimaryKeys later casts
     * every entry to SecondaryTableKeyData.
     */
    public void addSecondaryKeys(Collection keys) throws NullPointerException
    {
        if (keys == null)
        {
            throw new NullPointerException(getClass()
                    + " - addSecondaryKeys - the specified collection of keys is null");
        }
        this.secondaryList.addAll(keys);
    }

    // add all values in the secondaryList to the primary key
    protected final void addSecondaryKeysToPrimaryKeys(Relation table)
    {
        // Each secondary key becomes an upper-cased string column added to the primary key, in
        // list order, after the column from addPrimaryKey when that ran first.
        for (int i = 0; i < secondaryList.size(); i++)
        {
            StringColumn primaryKeyColumn = new StringColumn(table);
            SecondaryTableKeyData secondaryKeyData = (SecondaryTableKeyData) secondaryList.get(i);
            primaryKeyColumn.setName(secondaryKeyData.getSecondaryKeyName().toUpperCase());
            primaryKeyColumn.setLength(secondaryKeyData.getLength());
            primaryKeyColumn.addToPrimaryKey();
        }
    }

    // find the length of the table plus suffix, truncate if greater than
    // 30
    public void namePrimaryKeyConstraint(Relation table) throws VMMException
    {
        String name = table.getID().getName();
        String pkSuffix = "_PK";
        int len = name.length();
        int suffixLen = pkSuffix.length();
        // With M = OracleID.MAX_LENGTH, a table name of length M-2 gives overshoot 1 and the key
        // becomes the name minus one character plus _PK; length M-1 gives overshoot 2 and the name
        // minus one character plus _P, so both come to exactly M characters. Only the key name
        // changes, never the table name.
        int overshoot = len + suffixLen - OracleID.MAX_LENGTH;
        // overshoot negative or 0: short-enough name, leave it alone
        if (overshoot <= 0)
        {
            return;
        }
        // overshoot nonzero: need to truncate either the tablename, the
        // suffix,
        // or both, to ensure that the combined length is no more than 30
        // characters.
        // overshoot of 3 or more => cannot possibly fit
        if (overshoot > (suffixLen - 1))
        {
            logger.error(MessageCodes.CANNOT_COMPUTE_PK_CODE, new Object[] { name });
            throw new VMMException(" Cannot create a unique primary key ID for table "
                    + name + " (name too long)");
        }
        // Drop one character from the table name and as many suffix
        // characters as still needed
        StringBuffer buffer = new StringBuffer();
        buffer.append(name.substring(0, len - 1)); // truncate one
        buffer.append(pkSuffix.substring(0, suffixLen - overshoot + 1));
        Key pk = table.getPrimaryKey();
        pk.setName(buffer.toString());
    }

    /**
     * A column without a field order gets the current list size, e.g. the third column added gets
     * 2; an explicit order is kept, so explicit and default orders can collide.
     */
    private void addColumnData(ColumnData data)
    {
        Integer fieldOrder = data.getFieldOrder();
        if (fieldOrder == null)
        {
            data.setFieldOrder(new Integer(columnSet.size()));
        }
        columnSet.add(data);
    }

    /**
     * Columns are created in field order, but the returned HashMap keyed by ColumnData has no
     * order; entries whose column was skipped are absent.
     */
    protected Map addColumnsToRelation(Relation relation)
    {
        Map columns = new HashMap();
        Column column = null;
        for (Iterator i = getSortedColumnDataList().iterator(); i.hasNext();)
        {
            ColumnData data = (ColumnData) i.next();
            column = addColumn(data, relation);
            if (column != null)
            {
                columns.put(data, column);
            }
        }
        return columns;
    }

    /**
     * Same as the method above, but only data whose frozen flag matches the argument is turned
     * into columns; the rest are logged and left out.
     */
    protected Map addColumnsToRelation(Relation relation, boolean frozen)
    {
        Map columns = new HashMap();
        Column column = null;
        for (Iterator i = getSortedColumnDataList().iterator(); i.hasNext();)
        {
            ColumnData data = (ColumnData) i.next();
            if (data.isFrozen() == frozen)
            {
                column = addColumn(data, relation);
                if (column != null)
                {
                    columns.put(data, column);
                }
            }
            else
            {
                logger.debug4("PMTable.addColumnsToRelation() ignoring column " + data);
            }
        }
        return columns;
    }

    /**
     * Sorts a copy so columnSet keeps insertion order; Collections.sort is stable, so entries with
     * equal field orders stay in insertion order.
     */
    public List getSortedColumnDataList()
    {
        ArrayList columnDataList = new ArrayList(this.columnSet);
        Collections.sort(columnDataList, new FieldOrderComparator());
        return columnDataList;
    }

    private class FieldOrderComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            ColumnData columnData = (ColumnData) o1;
            ColumnData that = (ColumnData) o2;
            // Ascending by field order, which addColumnData makes non-null for every entry it
            // adds.
            return columnData.getFieldOrder().compareTo(that.getFieldOrder());
        }
    }

    /**
     * Chooses the naming and precision rules in addColumn, e.g. ENTITY disables UUID names and the
     * summary types enable the extra precision for summed columns.
     */
    public abstract TableType getTableType();

    abstract void process(TableManager.Expander expander, Connection connection)
            throws VMMException;

}
