/*
 * Answers schema questions through the JDBC DatabaseMetaData given to the constructor and the
 * connection it exposes: whether a table, sequence or index exists, whether a table has rows, and
 * what its primary key and explicitly named constraints are. Existence checks are memoised in two
 * sets per object kind, one for names found and one for names known to be absent, all keyed by
 * upper-cased names. A lookup answers from either set when it can and only otherwise queries the
 * database, recording the outcome in one set. The add methods let callers record objects they have
 * just created, so later checks skip the query and a stale absent entry is dropped. Key,
 * constraint and emptiness queries are never cached and run on every call.
 */
package com.valvalia.vmm.dbservice;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.vmm.dbservice.exception.DBServiceException;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;

public class MetaDataService {
    /**
     * Table-type filter passed to getTables, so views and other object kinds with a matching name
     * are not reported as tables.
     */
    private String[] types = {"TABLE"};
    /**
     * Each object kind has a found set and a missing set; a database lookup adds the name to
     * exactly one of them, and only the add methods or clearCache move or remove entries.
     */
    private HashSet tableCache;
    private HashSet sequenceCache;
    private HashSet indexCache;
    private HashSet missingTableCache;
    private HashSet missingSequenceCache;
    private HashSet missingIndexCache;
    /**
     * All database work goes through this object's getConnection(); this class never opens or
     * closes that connection itself.
     */
    private DatabaseMetaData metadata;
    private static MetaDataService instance = null;
    /**
     * The bound value is the upper-cased name from sequenceExists or indexExists; COUNT(*) with no
     * GROUP BY always yields exactly one row.
     */
    private static String CHECK_SEQUENCE_SQL = "SELECT COUNT(*) FROM user_sequences WHERE sequence_name = ?";
    private static String CHECK_INDEX_SQL = "SELECT COUNT(*) FROM user_indexes WHERE index_name = ?";
    /**
     * The table name is appended after FROM; any returned row means the table is not empty.
     */
    private static String CHECK_TABLE_IS_EMPTY = "SELECT 1 FROM ";
    /**
     * Joins the table's primary-key constraint (type 'P') to its columns and their data types,
     * ordered by position, so a composite key such as (ID, SEQ) comes back in key order.
     */
    private static String GET_PRIMARY_KEY = "SELECT cc.constraint_name, cc.column_name, tc.data_type FROM user_constraints c,      user_cons_columns cc,      user_tab_cols tc WHERE c.constraint_name = cc.constraint_name AND c.table_name = cc.table_name AND tc.table_name = cc.table_name AND tc.column_name = cc.column_name AND c.table_name = ? AND c.constraint_type = 'P' ORDER BY cc.position";
    /**
     * generated = 'USER NAME' keeps only constraints whose names were given explicitly, skipping
     * system-generated ones; index_name is the index backing each constraint.
     */
    private static String GET_CONSTRAINTS = "SELECT c.constraint_name, c.index_name FROM user_constraints c WHERE c.table_name = ? AND c.generated = 'USER NAME'";
    protected static CTLogger ctlogger = LoggingManager.getLogger(MetaDataService.class);

    /**
     * Empties all six sets so every later existence check queries the database again; it also
     * resets the static instance field.
     */
    public void clearCache() {
        tableCache.clear();
        missingTableCache.clear();
        sequenceCache.clear();
        missingSequenceCache.clear();
        indexCache.clear();
        missingIndexCache.clear();
        instance = null;
    }

    /**
     * Only stores the metadata and creates empty caches; nothing is queried until the first
     * lookup.
     */
    public MetaDataService(DatabaseMetaData dbmetadata) {
        metadata = dbmetadata;
        tableCache = new HashSet();
        missingTableCache = new HashSet();
        sequenceCache = new HashSet();
        missingSequenceCache = new HashSet();
        indexCache = new HashSet();
        missingIndexCache = new HashSet();
    }

    public boolean tableExists(String tableName)
            throws DBServiceException {
        // Upper-casing before any lookup makes "Alarm" and "ALARM" share one cache entry; a null
        // name throws NullPointerException here.
        tableName = tableName.toUpperCase();

        if (missingTableCache.contains(tableName)) {
            return false;  //we know no matter what it is missing
        } else if (tableCache.contains(tableName)) {
            return true; //we know no matter what it exists
        } else {
            //does not exist, load the value and put it in the cache with the appreciate
            //setting
            MetaDataResults results = loadTableMetaData(tableName);
            boolean found = false;
            if (results != null) {
                while (results.next()) {
                    String foundTable = results.getTableName().trim();
                    // Only a row whose trimmed name equals the request counts; for example, a
                    // request for A_B may also return AXB, which this check skips.
                    if (foundTable.equalsIgnoreCase(tableName)) {
                        tableCache.add(results.getTableName());
                        found = true;
                    }
                }
            }
            results.close();
            // A miss is cached as well, so repeated checks for an absent table cost one query in
            // total until addTable or clearCache.
            if (!found) {
                missingTableCache.add(tableName);
            }
            return found;
        }
    }

    public boolean sequenceExists(String sequenceName)
            throws DBServiceException {
        sequenceName = sequenceName.toUpperCase();

        if (missingSequenceCache.contains(sequenceName)) {
            return false;  //we know no matter what it is missing
        } else if (sequenceCache.contains(sequenceName)) {
            return true; //we know no matter what it exists
        } else {
            //does not exist, load the value and put it in the cache with the appreciate
            //setting
            boolean exists = checkDBForSequence(sequenceName);
            if (exists) {
                sequenceCache.add(sequenceName);
            } else {
                missingSequenceCache.add(sequenceName);
            }
            return exists;
        }
    }

    /**
     * Records a sequence the caller has just created: removing it from the missing set and adding
     * it to the found set makes sequenceExists answer true without a query.
     */
    public void addSequence(String sequenceName) {
        sequenceName = sequenceName.toUpperCase();
        missingSequenceCache.remove(sequenceName);
        sequenceCache.add(sequenceName);
    }

    public boolean indexExists(String indexName) throws DBServiceException {
        indexName = indexName.toUpperCase();

        if (missingIndexCache.contains(indexName)) {
            return false;  //we know no matter what it is missing
        } else if (indexCache.contains(indexName)) {
            return true; //we know no matter what it exists
        } else {
            //does not exist, load the value and put it in the cache with the appreciate
            //setting
            boolean exists = checkDBForIndex(indexName);
            if (exists) {
                indexCache.add(indexName);
            } else {
                missingIndexCache.add(indexName);
            }
            return exists;
        }
    }

    /**
     * Moves an index the caller has just created from the missing set to the found set.
     */
    public void addIndex(String indexName) {
        indexName = indexName.toUpperCase();
        missingIndexCache.remove(indexName);
        indexCache.add(indexName);
    }


    public void addTable(String tableName) {
        // the caches hold upper-case names, as looked up by tableExists
        if (tableName != null) {
            tableName = tableName.toUpperCase();
        }
        // Unlike addSequence and addIndex, a null name does not throw; it is stored as null.
        tableCache.add(tableName);
        missingTableCache.remove(tableName);
    }

    public boolean tableIsEmpty(String tableName) throws DBServiceException {
        // The name is used exactly as given, neither upper-cased nor checked against the caches.
        ctlogger.debug1("tableIsEmpty(): " + tableName);
        Statement s = null;
        ResultSet rs = null;

        try {
            Connection conn = metadata.getConnection();
            s = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = s.executeQuery(CHECK_TABLE_IS_EMPTY + tableName);

            // Only the first row is fetched, so the answer takes one fetch whatever the table's
            // size.
            if (rs.next()) {
                return false;
            } else {
                return true;
            }

        } catch (SQLException e) {
            ctlogger.debug1("tableIsEmpty exception while executing SQL to check table is empty " + e.getErrorCode());
            throw new DBServiceException(e);
        } finally {
            // Runs on every path, including both early returns, closing the statement and result
            // set but leaving the metadata's connection open.
            WmSqlUtil.close(s, rs);
        }
    }

    public KeyMetaData getPrimaryKey(String tableName) throws DBServiceException {
        ctlogger.debug1("getPrimaryKey(" + tableName + ")");
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            Connection conn = metadata.getConnection();
            ps = conn.prepareStatement(GET_PRIMARY_KEY, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // The name is bound as given, not upper-cased, so it must match the stored table name
            // exactly or the query finds no rows.
            ps.setString(1, tableName);
            rs = ps.executeQuery();

            if (!rs.next()) {
                // A table with no primary key gives null, not an empty key.
                return null;
            } else {
                // Every row carries the same constraint name, so the first row supplies it once.
                KeyMetaData pk = new KeyMetaData(rs.getString(1)); // == PK Name
                // do-while, because rs.next() above has already moved to the first row and a while
                // loop would skip that column.
                do {
                    pk.addColumn(rs.getString(2), rs.getString(3)); // Column Name and Data Type
                } while (rs.next());

                return pk;
            }

        } catch (SQLException e) {
            ctlogger.debug1("getPrimaryKey exception while executing SQL to retrieve table primary key " + e.getErrorCode());
            throw new DBServiceException(e);
        } finally {
            WmSqlUtil.close(ps, rs);
        }
    }

    public ConstraintMetaData[] getConstraints(String tableName) throws DBServiceException {
        ctlogger.debug1("getConstraints(" + tableName + ")");
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            Connection conn = metadata.getConnection();
            ps = conn.prepareStatement(GET_CONSTRAINTS, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ps.setString(1, tableName);
            rs = ps.executeQuery();
            // No matching constraints gives null rather than an empty array.
            if (!rs.next()) {
                return null;
            } else {
                // This will either have an single entry or multiple entries.
                // Can be multiple unique constraints on a single table, but only a
                // single primary key constraint on a table.
                ArrayList constraints = new ArrayList();
                do {
                    // One entry per constraint row, so a table with several unique constraints
                    // yields several entries.
                    constraints.add(new ConstraintMetaData(rs.getString(1), rs.getString(2)));
                } while (rs.next());
                return (ConstraintMetaData[]) constraints.toArray(new ConstraintMetaData[constraints.size()]);
            }
        } catch (SQLException e) {
            ctlogger.debug1("getConstraints exception while executing SQL to retrieve table constraints " + e.getErrorCode());
            throw new DBServiceException(e);
        } finally {
            WmSqlUtil.close(ps, rs);
        }
    }
    /**
     * Wraps the getTables result in MetaDataResults; the caller must close it, as tableExists does
     * after reading.
     */
    private MetaDataResults loadTableMetaData(String tableName)
            throws DBServiceException {
        //create the result set
        if (ctlogger.isDebug4On()) {
            ctlogger.debug4("loadTableMetaData() table: " + tableName);
        }
        try {
            // Null catalog and schema mean neither narrows the search, so same-named tables in
            // other schemas visible to the user may also come back.
            ResultSet list = metadata.getTables(null, null, tableName, types);
            return new MetaDataResults(list);
        } catch (SQLException e) {
            // Logs the error code, message, action and table name through the message-code logger
            // before rethrowing as DBServiceException.
            ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[]{new Integer(e.getErrorCode()), e.getMessage(),
                    " getTable meta data", tableName});
            throw new DBServiceException(e);
        }
    }

    private boolean checkDBForSequence(String sequenceName) throws DBServiceException {
        ctlogger.debug1("checkDBForSequence(): " + sequenceName);
        ResultSet rs = null;
        PreparedStatement ps = null;
        int rowCount = 0;

        try {
            Connection conn = metadata.getConnection();
            ps = conn.prepareCall(CHECK_SEQUENCE_SQL);
            ps.setString(1, sequenceName);
            rs = ps.executeQuery();
            // COUNT(*) gives one row, so the loop runs once and leaves that count in rowCount.
            while (rs.next()) {
                rowCount = rs.getInt(1);
            }
        } catch (SQLException e) {
            ctlogger.debug1("checkDBForSequence exception while executing SQL to check for sequence " + e.getErrorCode());
            throw new DBServiceException(e);
        } finally {
            WmSqlUtil.close(ps, rs);
        }
        // A count of 0 gives false and a count of 1 gives true; rowCount stays 0 if no row is
        // read.
        return rowCount == 1;
    }

    private boolean checkDBForIndex(String indexName) throws DBServiceException {
        ctlogger.debug1("checkDBForIndex(): " + indexName);
        ResultSet rs = null;
        PreparedStatement ps = null;
        int rowCount = 0;

        try {
            Connection conn = metadata.getConnection();
            ps = conn.prepareCall(CHECK_INDEX_SQL);
            ps.setString(1, indexName);
            rs = ps.executeQuery();
            while (rs.next()) {
                // As in checkDBForSequence, the single COUNT(*) row sets rowCount.
                rowCount = rs.getInt(1);
            }
        } catch (SQLException e) {
            ctlogger.debug1("checkDBForIndex exception while executing SQL to check for index error code: " + e.getErrorCode());
            throw new DBServiceException(e);
        } finally {
            WmSqlUtil.close(ps, rs);
        }
        // Present only when exactly one index has this name.
        return rowCount == 1;
    }

    /**
     * Holds a key's name and its columns in insertion order; the list is created lazily, so a key
     * with no columns reports 0 from getColumnCount, null from the array getters and
     * IllegalStateException from getColumn.
     */
    public static class KeyMetaData {
        private String name = null;
        private ArrayList columns = null;

        public KeyMetaData(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getColumnCount() {
            return (columns != null ? columns.size() : 0);
        }

        /**
         * Rejects a null column; the string form below rejects only a null name and accepts a null
         * data type.
         */
        public void addColumn(Column column) {
            if (column == null) {
                throw new IllegalArgumentException("Column is null!");
            }
            if (columns == null) {
                columns = new ArrayList();
            }
            columns.add(column);
        }

        public void addColumn(String name, String dataType) {
            if (name == null) {
                throw new IllegalArgumentException("Column name is null!");
            }
            if (columns == null) {
                columns = new ArrayList();
            }
            columns.add(new Column(name, dataType));
        }

        public Column getColumn(int index) {
            if (columns == null) {
                throw new IllegalStateException("No Columns have been added");
            }

            // An index outside 0..getColumnCount()-1 throws IndexOutOfBoundsException from the
            // list.
            return (Column) columns.get(index);
        }

        public Column[] getColumns() {
            if (columns != null) {
                // Returns a new array on each call, so changing it does not change the key.
                return (Column[]) columns.toArray(new Column[columns.size()]);
            } else {
                return null;
            }
        }

        public String[] getColumnNames() {
            if (columns != null) {
                String[] names = new String[columns.size()];
                // The size is read once before the loop; names[i] pairs with
                // getColumnDataTypes()[i].
                for (int size = columns.size(), i = 0; i < size; i++) {
                    names[i] = ((Column) columns.get(i)).getName();
                }
                return names;
            } else {
                return null;
            }
        }

        public String[] getColumnDataTypes() {
            if (columns != null) {
                String[] dataTypes = new String[columns.size()];
                for (int size = columns.size(), i = 0; i < size; i++) {
                    dataTypes[i] = ((Column) columns.get(i)).getDataType();
                }
                return dataTypes;
            } else {
                return null;
            }
        }

        /**
         * A non-static inner class, so each Column keeps a reference to its KeyMetaData, and code
         * outside needs an enclosing instance to build one, e.g. key.new Column("ID", "NUMBER").
         */
        public class Column {
            private String name = null;
            private String dataType = null;

            public Column(String name, String dataType) {
                this.name = name;
                this.dataType = dataType;
            }

            public String getName() {
                return name;
            }

            public String getDataType() {
                return dataType;
            }
        }
    }

    /**
     * An immutable pair, built from one row of getConstraints, of a constraint's name and the name
     * of the index behind it.
     */
    public static class ConstraintMetaData {
        private String name = null;
        private String indexName = null;

        public ConstraintMetaData(String name, String indexName) {
            this.name = name;
            this.indexName = indexName;
        }

        public String getName() {
            return name;
        }

        public String getIndexName() {
            return indexName;
        }
    }

}
