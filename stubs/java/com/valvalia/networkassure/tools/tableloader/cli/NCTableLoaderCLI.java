/*
 * Stand-in for the network-assurance NC table loader (not available): generates entity
 * instances and inserts them into the NC (entity) tables that the dictionary names for the
 * entities (wmn_entity.entity_table, keyed by wmn_entity.fdn_attr).
 */
package com.valvalia.networkassure.tools.tableloader.cli;

import com.valvalia.networkassure.tools.tableloader.model.Entity;
import com.valvalia.networkassure.tools.tableloader.model.TableLoaderConfiguration;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.kpi.KPINameParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class NCTableLoaderCLI {

    private static final String FIND_ENTITY_TABLE =
        "select entity_table, fdn_attr from wmn_entity where upper(entity_name) = upper(?) and entity_table is not null";

    private static final Random random = new Random();

    /**
     * Inserts count instances of each entity into its NC table. The key of instance i is
     * "&lt;entity&gt;_i"; a row already holding that key is replaced, other rows are kept unless
     * clearTables is set. VENDOR_ID gets the id of the configured vendor, the other columns
     * values generated from their types.
     *
     * @throws LocalizedException for an unknown vendor
     */
    public static void populateNC(Connection conn, TableLoaderConfiguration cfg, List<Entity> entities)
        throws SQLException, LocalizedException {
        Integer vendorId = (cfg.vendor != null)
            ? Integer.valueOf(new KPINameParser(conn).findVendorId(cfg.vendor)) : null;
        for (Entity entity : entities) {
            String[] table = findEntityTable(conn, entity.getName());
            if (cfg.clearTables) {
                clearTable(conn, table[0]);
            }
            String[] keys = new String[entity.getCount()];
            PreparedStatement delete = conn.prepareStatement("delete from " + table[0] + " where " + table[1] + " = ?");
            try {
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = entity.getName() + "_" + (i + 1);
                    delete.setString(1, keys[i]);
                    delete.executeUpdate();
                }
            } finally {
                delete.close();
            }
            Date time = (cfg.startDate != null) ? cfg.startDate : new Date();
            insertRows(conn, table[0], keys, new Date[] {time}, vendorId);
        }
        commit(conn, cfg);
    }

    /**
     * @return the entity's NC table and its key column
     */
    static String[] findEntityTable(Connection conn, String entityName) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(FIND_ENTITY_TABLE);
        try {
            stmt.setString(1, entityName);
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("No entity table in the dictionary for entity " + entityName);
            }
            return new String[] {rs.getString(1), rs.getString(2)};
        } finally {
            stmt.close();
        }
    }

    static void clearTable(Connection conn, String table) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            stmt.executeUpdate("delete from " + table);
        } finally {
            stmt.close();
        }
    }

    static void commit(Connection conn, TableLoaderConfiguration cfg) throws SQLException {
        if (cfg.commit && !conn.getAutoCommit()) {
            conn.commit();
        }
    }

    /**
     * Inserts one row per key and time. Text columns get the key, date columns the time, a
     * numeric INSTANCE_ID the instance number (1 for the first key), VENDOR_ID the vendor id if
     * one is given, other numeric columns generated numbers that fit the column.
     */
    static void insertRows(Connection conn, String table, String[] keys, Date[] times, Integer vendorId)
        throws SQLException {
        Statement query = conn.createStatement();
        PreparedStatement insert = null;
        try {
            ResultSetMetaData meta = query.executeQuery("select * from " + table + " where 1 = 0").getMetaData();
            int n = meta.getColumnCount();
            StringBuffer cols = new StringBuffer();
            StringBuffer marks = new StringBuffer();
            for (int j = 1; j <= n; j++) {
                cols.append(j > 1 ? ", " : "").append(meta.getColumnName(j));
                marks.append(j > 1 ? ", " : "").append('?');
            }
            insert = conn.prepareStatement("insert into " + table + " (" + cols + ") values (" + marks + ")");
            for (int i = 0; i < keys.length; i++) {
                for (int t = 0; t < times.length; t++) {
                    for (int j = 1; j <= n; j++) {
                        if (vendorId != null && "VENDOR_ID".equalsIgnoreCase(meta.getColumnName(j))) {
                            insert.setInt(j, vendorId.intValue());
                        } else {
                            setValue(insert, j, meta, keys[i], i + 1, times[t]);
                        }
                    }
                    insert.addBatch();
                }
                insert.executeBatch();
            }
        } finally {
            if (insert != null) {
                insert.close();
            }
            query.close();
        }
    }

    private static void setValue(PreparedStatement insert, int j, ResultSetMetaData meta, String key,
        int instance, Date time) throws SQLException {
        int type = meta.getColumnType(j);
        int precision = meta.getPrecision(j);
        switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
                insert.setString(j, (precision > 0 && key.length() > precision) ? key.substring(0, precision) : key);
                break;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                insert.setTimestamp(j, new Timestamp(time.getTime()));
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.REAL:
                insert.setDouble(j, random.nextDouble() * 1000);
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
                if ("INSTANCE_ID".equalsIgnoreCase(meta.getColumnName(j))) {
                    insert.setInt(j, instance);
                } else {
                    // up to three integer digits, fewer if the column has fewer
                    int digits = Math.min(3, (precision > 0) ? precision - meta.getScale(j) : 3);
                    insert.setInt(j, (digits > 0) ? random.nextInt((int) Math.pow(10, digits)) : 0);
                }
                break;
            default:
                insert.setNull(j, type);
        }
    }
}
