package com.valvalia.pm.vmm.service.dictionary;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.AttributeData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ColumnData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.EntityBusyHourTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.EntityTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.PegData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SecondaryTableKeyData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryPegData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TrafficBusyHourTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TrafficTableData;
import com.valvalia.pm.vmm.tablemapper.TableMapper;
import com.valvalia.vmm.dbservice.DBServiceManager;
import com.valvalia.vmm.dbservice.object.Column;
import com.valvalia.vmm.dbservice.object.DateColumn;
import com.valvalia.vmm.dbservice.object.Index;
import com.valvalia.vmm.dbservice.object.NumericColumn;
import com.valvalia.vmm.dbservice.object.OracleID;
import com.valvalia.vmm.dbservice.object.RangePartitioning;
import com.valvalia.vmm.dbservice.object.Relation;
import com.valvalia.vmm.dbservice.object.Sequence;
import com.valvalia.vmm.dbservice.template.CreateTableTemplate;
import com.watchmark.common.expressions.kpi.Rate;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the tables a tech pack module defines, with the pegs and attributes added to each, and
 * then creates them in the database. Every collected table becomes a Relation that is synced
 * through the DBServiceManager: created when it does not exist, extended by its new columns when it
 * does, in the order the tables were added.
 * <p>
 * The tables are:
 * <ul>
 * <li>entity tables: the primary key, INSTANCE_ID and the attributes, with a unique index on
 * INSTANCE_ID, the sequence table + "_SEQ" and a trigger filling the standard columns;</li>
 * <li>traffic, busy hour and summary tables: the primary key (and secondary keys for traffic and
 * summary tables), SUMMARY_ID for summaries, INSTANCE_ID, TSTAMP (part of the key) and the pegs,
 * range partitioned on TSTAMP, with an index on INSTANCE_ID, a row in part_tables and a view;</li>
 * <li>extensions: the new columns of a table that this module does not define, allowed only with
 * table extensions; the view of an extended traffic table is made again.</li>
 * </ul>
 * A table's tablespace is the one the TableMapper maps it to, or else the one of its definition,
 * or else DEFAULT_TABLESPACE. Once processed, the collected tables are forgotten, so the next
 * process call handles only what was added since.
 */
public class TableManager
{
    private static final CTLogger logger = LoggingManager.getLogger(TableManager.class);

    /** The tablespace of a table whose definition names none */
    public static final String DEFAULT_TABLESPACE = "TRAFFIC_LARGE";

    static final String SUMMARY_ID = "SUMMARY_ID";

    /**
     * Ids are NUMBER(10): at most 10 digits, so values up to 9,999,999,999.
     */
    private static final int ID_PRECISION = 10;

    private final boolean allowTableExtensions;

    private final boolean useFieldIdsForColumns;

    /** The tables collected since the last process, by upper-case name, in the order added */
    private final Map tables = new LinkedHashMap();

    /**
     * @param allowTableExtensions whether pegs and attributes may be added to tables this module
     *        does not define; those must then exist in the database
     * @param useFieldIdsForColumns whether traffic columns are named after the field UUIDs
     */
    public TableManager(boolean allowTableExtensions, boolean useFieldIdsForColumns)
    {
        this.allowTableExtensions = allowTableExtensions;
        this.useFieldIdsForColumns = useFieldIdsForColumns;
    }

    /**
     * An entity without a table (the root entity) is skipped. A table added again keeps its
     * columns and takes the new definition when the earlier one had no entity.
     */
    public void addEntityTable(EntityTableData data) throws VMMException
    {
        String name = data.getName();
        if (name == null)
        {
            logger.debug1("addEntityTable() entity " + data.getEntity() + " has no table");
            return;
        }
        // Names are matched in upper case, so "Cell" and "CELL" are the same table.
        PMTable existing = (PMTable) tables.get(name.toUpperCase());
        // When another kind of table holds this name, the register call below keeps that one and
        // drops this definition.
        if (existing instanceof EntityTable)
        {
            EntityTable table = (EntityTable) existing;
            // Only the data is replaced. The columns collected for the table so far stay with it.
            if (table.data.getEntity() == null)
            {
                table.data = data;
            }
            logger.debug1("addEntityTable() entity table " + name + " already collected");
            return;
        }
        // This runs only for a first definition, so a duplicate entity table is never checked
        // again.
        checkTable(data, name);
        register(new EntityTable(data, useFieldIdsForColumns));
    }

    public void addEntityBusyHourTable(EntityBusyHourTableData data) throws VMMException
    {
        if (data.getName() == null)
        {
            logger.debug1("addEntityBusyHourTable() entity " + data.getEntity() + " has no table");
            return;
        }
        checkTable(data, data.getName());
        register(new EntityBusyHourTable(data, useFieldIdsForColumns));
    }

    public void addTrafficTable(TrafficTableData data) throws VMMException
    {
        // Unlike entity tables, a traffic table without a name is not skipped: checkTable throws
        // for it.
        checkTable(data, data.getName());
        register(new TrafficTable(data, useFieldIdsForColumns));
    }

    /**
     * The traffic table must have been added before its busy hour tables.
     */
    public void addTrafficBusyHourTable(TrafficBusyHourTableData data) throws VMMException
    {
        String trafficName = data.getTrafficTableData().getName();
        PMTable traffic = (PMTable) tables.get(trafficName.toUpperCase());
        // This also fails when nothing is collected under that name.
        if (!(traffic instanceof TrafficTable))
        {
            throw new VMMException(getClass() + "#addTrafficBusyHourTable: the traffic table " + trafficName
                    + " of busy hour table " + data.getName() + " has not been added");
        }
        checkTable(data, data.getName());
        register(new TrafficBusyHourTable(data, (TrafficTable) traffic, useFieldIdsForColumns));
    }

    /**
     * Adds the summary table and returns its columns: one summary peg for each peg of the source
     * table, which must have been added before. The caller adds the returned pegs to the dictionary
     * and, through addPegToRelation, to the summary table.
     */
    public SummaryPegData[] addSummaryTable(SummaryTableData data) throws VMMException
    {
        // Name and key are checked before the source, so a summary without a name fails here even
        // when its source is missing.
        checkSummary(data);
        // A summary without a source counts as one whose source has not been added.
        PMTable source = (data.getSource() == null) ? null : (PMTable) tables.get(data.getSource().toUpperCase());
        if (source == null)
        {
            throw new VMMException(getClass() + "#addSummaryTable: the source table " + data.getSource()
                    + " of summary " + data.getName() + " has not been added");
        }
        // If the name is already collected, register keeps the earlier table, but the pegs are
        // still returned.
        register(new SummaryTable(data, useFieldIdsForColumns));

        List pegs = new ArrayList();
        // Only the source's columns collected by now are used. Pegs added to the source later get
        // no summary peg, and attributes are skipped.
        for (Iterator it = source.getSortedColumnDataList().iterator(); it.hasNext();)
        {
            Object column = it.next();
            if (column instanceof PegData)
            {
                pegs.add(new SummaryPegData((PegData) column, data));
            }
        }
        if (logger.isDebug1On())
        {
            logger.debug1("addSummaryTable() summary " + data.getName() + " gets " + pegs.size() + " pegs from " + source.getName());
        }
        // A source without pegs gives an empty array, not null.
        return (SummaryPegData[]) pegs.toArray(new SummaryPegData[pegs.size()]);
    }

    public void addPegToRelation(PegData peg) throws VMMException
    {
        addColumnToTable(peg.getTable(), peg);
    }

    public void addAttributeToRelation(AttributeData attribute) throws VMMException
    {
        addColumnToTable(attribute.getTable(), attribute);
    }

    /**
     * Builds a summary table with the given fields (KPIDefinitions) as its columns, for the
     * summary provider, which then passes it to process. The table is not collected.
     */
    public SummaryTable convertToSummaryTable(SummaryTableData data, Collection fields, boolean useUUIDsAsColumnNames)
            throws VMMException
    {
        checkSummary(data);
        SummaryTable table = new SummaryTable(data, useUUIDsAsColumnNames);
        // Because the table is never registered, a later process over the collected tables does
        // not see it.
        table.addColumns(fields);
        return table;
    }

    /**
     * Creates or extends every collected table, with its indexes, sequences, triggers and views,
     * then forgets them.
     *
     * @param connection the connection the part_tables rows are written on
     * @param tableMapper the tablespace mapping; null means the default tablespaces
     */
    public void process(DBServiceManager dbServiceManager, Connection connection, TPModuleInfo tpModuleInfo,
            TableMapper tableMapper) throws VMMException
    {
        // Views are made here (true), unlike the single summary process below.
        Expander expander = new Expander(dbServiceManager, tpModuleInfo, tableMapper, true);
        try
        {
            // Tables are processed in the order they were added. A traffic table is therefore
            // created before its busy hour tables and before any summary of it.
            for (Iterator it = tables.values().iterator(); it.hasNext();)
            {
                PMTable table = (PMTable) it.next();
                logger.debug1("process() syncing table " + table.getName() + " (" + table.getTableType() + ")");
                table.process(expander, connection);
            }
        }
        finally
        {
            // The tables are cleared even when one fails. The rest of that batch is then dropped,
            // not retried, and the next call starts empty.
            tables.clear();
        }
    }

    /**
     * Creates or extends one summary table. Its view is left to the caller.
     */
    public void process(DBServiceManager dbServiceManager, Connection connection, SummaryTable summaryTable,
            TableMapper tableMapper) throws VMMException
    {
        // No module info is passed, and views are off, so the caller makes the summary view.
        summaryTable.process(new Expander(dbServiceManager, null, tableMapper, false), connection);
    }

    private void register(PMTable table)
    {
        String key = table.getName().toUpperCase();
        // The first registration of a name wins; later ones are ignored.
        if (tables.containsKey(key))
        {
            logger.debug1("register() table " + table.getName() + " already collected");
            return;
        }
        tables.put(key, table);
    }

    /**
     * A column for a table this module does not define extends that table, when extensions are
     * allowed.
     */
    private void addColumnToTable(String tableName, ColumnData data) throws VMMException
    {
        // Pegs and attributes must name their table; a column with none fails.
        if (tableName == null)
        {
            throw new VMMException(getClass() + "#addColumnToTable: no table given for column " + data.getColumn());
        }
        PMTable table = (PMTable) tables.get(tableName.toUpperCase());
        if (table == null)
        {
            if (!allowTableExtensions)
            {
                throw new VMMException(getClass() + "#addColumnToTable: table " + tableName + " of column "
                        + data.getColumn() + " is not defined by this tech pack and table extensions are not allowed");
            }
            // An extension name gets the same length check as a defined table.
            checkName(tableName);
            table = new TableExtension(tableName, useFieldIdsForColumns);
            // The extension is registered so that later columns for the same table join it, not a
            // new one.
            register(table);
        }
        table.addColumn(data);
    }

    private static void checkTable(TableData data, String name) throws VMMException
    {
        checkName(name);
        // Only a NullPointerException from getPrimaryKey counts as a missing key here. Unlike in
        // checkSummary, a null return passes.
        try
        {
            data.getPrimaryKey();
        }
        catch (NullPointerException e)
        {
            throw noPrimaryKey(name);
        }
    }

    private static void checkSummary(SummaryTableData data) throws VMMException
    {
        checkName(data.getName());
        if (data.getPrimaryKey() == null)
        {
            throw noPrimaryKey(data.getName());
        }
    }

    private static VMMException noPrimaryKey(String name)
    {
        // The message code is logged here and also localised into the exception; the caller throws
        // the exception.
        logger.error(MessageCodes.NO_PRIMARY_KEY_CODE, new Object[] { name });
        return new VMMException(logger.localise(MessageCodes.NO_PRIMARY_KEY_CODE, new Object[] { name }));
    }

    private static void checkName(String name) throws VMMException
    {
        // The null check comes first, so the trim below never meets null.
        if (name == null || name.length() == 0)
        {
            throw new VMMException("TableManager: a table has no name");
        }
        // Surrounding blanks are not counted against OracleID.MAX_LENGTH.
        if (name.trim().length() > OracleID.MAX_LENGTH)
        {
            logger.error(MessageCodes.TABLE_NAME_TOO_LONG_CODE, new Object[] { name });
            throw new VMMException(logger.localise(MessageCodes.TABLE_NAME_TOO_LONG_CODE, new Object[] { name }));
        }
    }

    /**
     * Adds a NUMBER(10) id column and returns it.
     */
    static Column addIdColumn(Relation relation, String name)
    {
        NumericColumn column = new NumericColumn(relation);
        column.setPrecision(ID_PRECISION);
        column.setName(name);
        return column;
    }

    /**
     * Adds the TSTAMP column, the time of a row, to the relation and its primary key.
     */
    static void addTimestampColumn(Relation relation)
    {
        DateColumn column = new DateColumn(relation);
        // TSTAMP is the range partitioning column, so every time-series table has it in its key.
        column.setName(RangePartitioning.PARTITION_COLUMN);
        column.addToPrimaryKey();
    }

    /**
     * Builds and syncs a traffic or busy hour table: its primary and secondary keys, INSTANCE_ID,
     * TSTAMP, the tablespace, the partitions and the table's columns, then the index on
     * INSTANCE_ID, the part_tables row and the view.
     */
    static void processTimeSeries(DefinedTable table, TablePartitions partitions, Expander expander,
            Connection connection) throws VMMException
    {
        Relation relation = new Relation(table.getName());
        // Keys are added before TSTAMP and the secondary keys after the primary key.
        // readTrafficTable reads the constraint back in position order and takes the first column
        // other than TSTAMP as the primary key.
        table.addPrimaryKey(relation);
        table.namePrimaryKeyConstraint(relation);
        table.addSecondaryKeysToPrimaryKeys(relation);
        Column instance = addIdColumn(relation, PLSQLTriggerTemplate.INSTANCE_ID);
        addTimestampColumn(relation);
        // The tablespace must be set before createTable. The part_tables row below reads it back
        // from the relation.
        relation.setTablespace(expander.getTablespace(table.getName(), table.data.getTablespace()));
        partitions.partitioning.applyTemplate(relation);
        table.addColumnsToRelation(relation);
        // The table must exist before its index. The part_tables row is written only after both
        // succeed.
        expander.createTable(relation);
        // The INSTANCE_ID index is not unique here, since one instance has a row for every
        // timestamp.
        expander.createIndex(instance.index(false));
        partitions.register(connection, relation.getTablespace());

        // the view selects the dictionary columns of the table, so a table without any has none
        if (!table.columnSet.isEmpty())
        {
            expander.createView(table);
        }
    }

    /**
     * Syncs the pieces of one table through the DBServiceManager, with the module and tablespace
     * mapping of the current process call.
     */
    final class Expander
    {
        private final DBServiceManager dbServiceManager;

        private final TPModuleInfo tpModuleInfo;

        private final TableMapper tableMapper;

        private final boolean createViews;

        private Expander(DBServiceManager dbServiceManager, TPModuleInfo tpModuleInfo, TableMapper tableMapper,
                boolean createViews)
        {
            this.dbServiceManager = dbServiceManager;
            this.tpModuleInfo = tpModuleInfo;
            this.tableMapper = tableMapper;
            this.createViews = createViews;
        }

        /**
         * The mapped tablespace of the table, or else the given one, or else DEFAULT_TABLESPACE.
         */
        String getTablespace(String tableName, String tablespace)
        {
            // A mapped tablespace is used as given. Only the definition's own tablespace is
            // upper-cased.
            String mapped = (tableMapper == null) ? null : tableMapper.getTablespace(tableName);
            if (mapped != null)
            {
                logger.debug1(logger.localise(MessageCodes.CREATING_TABLE_IN_USER_DEFINED_TABLESPACE, new Object[] { tableName, mapped }));
                return mapped;
            }
            // Null and empty both fall back to DEFAULT_TABLESPACE.
            String result = (tablespace == null || tablespace.length() == 0) ? DEFAULT_TABLESPACE : tablespace.toUpperCase();
            logger.debug1(logger.localise(MessageCodes.CREATING_TABLE_IN_DEFAULT_TABLESPACE, new Object[] { tableName, result }));
            return result;
        }

        /**
         * Creates the table, or adds its missing columns when it exists.
         */
        void createTable(Relation relation) throws VMMException
        {
            // The create template lets sync create a missing table. alterTable passes none and
            // checks first that the table exists.
            dbServiceManager.getTable(relation, new CreateTableTemplate()).sync(tpModuleInfo);
        }

        /**
         * Adds the missing columns of a table that must exist already.
         */
        void alterTable(Relation relation) throws VMMException
        {
            String name = relation.getID().getName();
            if (!dbServiceManager.tableExists(name))
            {
                throw new VMMException(TableManager.class + "#process: table " + name
                        + " is not defined by this tech pack and does not exist");
            }
            dbServiceManager.getTable(relation, null).sync(tpModuleInfo);
        }

        void createIndex(Index index) throws VMMException
        {
            dbServiceManager.getIndex(index).sync(tpModuleInfo);
        }

        void createSequence(Sequence sequence) throws VMMException
        {
            dbServiceManager.getSequence(sequence).sync(tpModuleInfo);
        }

        void createTrigger(PLSQLTrigger trigger) throws VMMException
        {
            dbServiceManager.getTrigger(trigger, new PLSQLTriggerTemplate()).sync(tpModuleInfo);
        }

        /**
         * Creates or replaces the table's view, unless views are left to the caller.
         */
        void createView(PMTable table) throws VMMException
        {
            // When views are off, this does nothing.
            if (createViews)
            {
                dbServiceManager.getDbViewService().addView(table, tpModuleInfo);
            }
        }

        void createSummaryView(SummaryTable table, Collection columns) throws VMMException
        {
            if (createViews)
            {
                dbServiceManager.getDbViewService().addSummaryView(table, columns);
            }
        }
    }

    /**
     * The partitioning of a traffic or busy hour table, from the configured retention, past and
     * future partitions and period.
     */
    static final class TablePartitions extends PartitionedTable
    {
        private final String name;

        TablePartitions(String name, Rate rate, String category, String type, int dataPart, int pastPart,
                int futurePart, String period)
        {
            super(rate, category, type, "");
            this.name = name;
            // Without a period there is no partitioning rate. The future partitions are then set
            // with a null rate.
            Rate partitioningRate = (period == null) ? null : Rate.getRate(period);
            partitioning.setDataPart(dataPart);
            partitioning.setPastPart(pastPart);
            partitioning.setPartitioningRate(partitioningRate);
            partitioning.setFuturePart(futurePart, partitioningRate);
        }

        protected String getName()
        {
            return name;
        }
    }

    /**
     * The table of an entity's instances.
     */
    static final class EntityTable extends DefinedTable
    {
        EntityTable(EntityTableData data, boolean useUUIDs)
        {
            super(data, useUUIDs);
        }

        public TableType getTableType()
        {
            return TableType.ENTITY;
        }

        void process(Expander expander, Connection connection) throws VMMException
        {
            // Entity tables have no TSTAMP and no partitioning.
            Relation relation = new Relation(getName());
            addPrimaryKey(relation);
            namePrimaryKeyConstraint(relation);
            Column instance = addIdColumn(relation, PLSQLTriggerTemplate.INSTANCE_ID);
            relation.setTablespace(expander.getTablespace(getName(), data.getTablespace()));
            addColumnsToRelation(relation);
            expander.createTable(relation);
            // Each instance has one row, so the INSTANCE_ID index is unique.
            expander.createIndex(instance.index(true));

            String sequenceName = relation.getID().getName() + Sequence.SUFFIX;
            // When the sequence name is too long, both the sequence and the trigger are skipped.
            // The table and its index are already made.
            if (!OracleID.isValid(sequenceName))
            {
                logger.debug1("process() name of sequence " + sequenceName + " is too long, no sequence or trigger for "
                        + getName());
                return;
            }
            expander.createSequence(new Sequence(sequenceName));

            PLSQLTrigger trigger = new PLSQLTrigger(relation, relation.getID().getName() + "_TRG");
            // The trigger always fills INSTANCE_ID. Vendor and tech ids are filled only when an
            // entity is known and the relation has those columns.
            trigger.addTrigger(instance);
            String entity = getTriggerEntity();
            if (entity != null)
            {
                addTriggerColumn(trigger, relation, PLSQLTriggerTemplate.VENDOR_ID);
                addTriggerColumn(trigger, relation, PLSQLTriggerTemplate.TECH_ID);
                trigger.setEntityName(entity);
            }
            expander.createTrigger(trigger);
        }

        private static void addTriggerColumn(PLSQLTrigger trigger, Relation relation, String name)
        {
            Column column = relation.getCols().getColumn(name);
            if (column != null)
            {
                trigger.addTrigger(column);
            }
        }

        /**
         * The table's entity, or else the entity of its first attribute that names one.
         */
        private String getTriggerEntity()
        {
            if (data.getEntity() != null)
            {
                return data.getEntity();
            }
            // The first attribute that names an entity, in column-set order, decides.
            for (Iterator it = columnSet.iterator(); it.hasNext();)
            {
                ColumnData column = (ColumnData) it.next();
                if (column.getEntity() != null)
                {
                    return column.getEntity();
                }
            }
            return null;
        }
    }

    /**
     * New columns for a table defined by another tech pack. The table must exist; only its missing
     * columns are added. Its kind follows from its name.
     */
    static final class TableExtension extends PMTable
    {
        /** The key columns of a table that part_tables lists as a traffic table, in key order */
        private static final String GET_TRAFFIC_KEYS = "SELECT c.column_name FROM part_tables p, user_constraints k, "
                + "user_cons_columns c WHERE p.table_name = ? AND p.table_category = 'traffic' "
                + "AND k.table_name = p.table_name AND k.constraint_type = 'P' "
                + "AND c.constraint_name = k.constraint_name AND c.table_name = k.table_name ORDER BY c.position";

        private final String name;

        private final boolean useUUIDs;

        TableExtension(String name, boolean useUUIDs)
        {
            super(useUUIDs);
            this.name = name;
            this.useUUIDs = useUUIDs;
        }

        /**
         * The owner of the table is not known here.
         */
        public String getEntity()
        {
            return null;
        }

        public String getName()
        {
            return name;
        }

        /**
         * The existing key is kept, so none is defined here.
         */
        public String getPrimaryKey()
        {
            // With no primary key defined, alterTable leaves the existing key as it is.
            return null;
        }

        public TableType getTableType()
        {
            return TableType.resolve(name);
        }

        void process(Expander expander, Connection connection) throws VMMException
        {
            Relation relation = new Relation(name);
            Map columns = addColumnsToRelation(relation);
            // Nothing new means no alter and no view, so the table need not exist in that case.
            if (columns.isEmpty())
            {
                logger.debug1("process() no new column for table " + name);
                return;
            }
            // This throws when the table does not exist.
            expander.alterTable(relation);

            // the view of a traffic table selects its dictionary columns, so it is made again to
            // show the new ones
            TrafficTable traffic = readTrafficTable(connection);
            if (traffic != null)
            {
                expander.createView(traffic);
            }
        }

        /**
         * The table as a traffic table, with the primary and secondary keys of its primary key
         * constraint, or null when part_tables does not list it as a traffic table.
         */
        private TrafficTable readTrafficTable(Connection connection) throws VMMException
        {
            List keys = new ArrayList();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try
            {
                stmt = connection.prepareStatement(GET_TRAFFIC_KEYS);
                stmt.setString(1, name.toUpperCase());
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    // TSTAMP is left out, since processTimeSeries adds it on its own. The first
                    // remaining key is the primary key.
                    if (!RangePartitioning.PARTITION_COLUMN.equalsIgnoreCase(rs.getString(1)))
                    {
                        keys.add(rs.getString(1));
                    }
                }
            }
            catch (SQLException e)
            {
                throw new VMMException("TableManager: cannot read the keys of table " + name, e);
            }
            finally
            {
                WmSqlUtil.close(rs, stmt);
            }
            // No keys means part_tables does not list the table as traffic, or it has no primary
            // key constraint. Either way no view is made.
            if (keys.isEmpty())
            {
                return null;
            }
            TrafficTableData data = new TrafficTableData();
            data.setName(name);
            data.setPrimaryKey((String) keys.get(0));
            List secondaryKeys = new ArrayList();
            for (int i = 1; i < keys.size(); i++)
            {
                SecondaryTableKeyData key = new SecondaryTableKeyData();
                key.setSecondaryKeyName((String) keys.get(i));
                secondaryKeys.add(key);
            }
            data.setSecondaryTableKeyData(secondaryKeys);
            return new TrafficTable(data, useUUIDs);
        }
    }
}
