/*
 * Stand-in for the network-assurance traffic table loader (not available): inserts generated
 * KPI rows into a traffic table, one row per focal entity instance (read from the entity's NC
 * table) and per timestamp from startDate to endDate every interval minutes.
 */
package com.valvalia.networkassure.tools.tableloader.cli;

import com.valvalia.networkassure.tools.tableloader.model.Entity;
import com.valvalia.networkassure.tools.tableloader.model.TableLoaderConfiguration;
import com.watchmark.common.exception.LocalizedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TrafficTableLoaderCLI {

    /**
     * The focal entity's dictionary tables holding fields of the KPI (field) group.
     */
    private static final String FIND_TRAFFIC_TABLE =
        "select distinct t.table_name from wmd_dict_table t join wmn_entity e on e.entity_id = t.entity_id"
        + " join wmd_col_def c on c.table_id = t.table_id join wmd_field_def f on f.field_id = c.field_id"
        + " join wmd_field_group g on g.field_group_id = f.field_group_id"
        + " where upper(e.entity_name) = upper(?) and upper(g.field_group_short) = upper(?)"
        + " order by t.table_name";

    public static void populateTable(Connection conn, TableLoaderConfiguration cfg)
        throws SQLException, LocalizedException {
        if (cfg.interval <= 0) {
            throw new IllegalArgumentException("interval must be a positive number of minutes");
        }
        if (cfg.populateNCTable) {
            NCTableLoaderCLI.populateNC(conn, cfg,
                Collections.singletonList(new Entity(cfg.focalEntity, cfg.instanceCount)));
        }
        String table = (cfg.trafficTable != null) ? cfg.trafficTable : findTrafficTable(conn, cfg);
        String[] keys = findInstances(conn, cfg.focalEntity, cfg.instanceCount);

        List<Date> times = new ArrayList<Date>();
        for (long t = cfg.startDate.getTime(); t < cfg.endDate.getTime(); t += cfg.interval * 60000L) {
            times.add(new Date(t));
        }
        if (cfg.clearTables) {
            NCTableLoaderCLI.clearTable(conn, table);
        }
        NCTableLoaderCLI.insertRows(conn, table, keys, times.toArray(new Date[times.size()]), null);
        NCTableLoaderCLI.commit(conn, cfg);
    }

    private static String findTrafficTable(Connection conn, TableLoaderConfiguration cfg) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(FIND_TRAFFIC_TABLE);
        try {
            stmt.setString(1, cfg.focalEntity);
            stmt.setString(2, cfg.kpiName);
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("No traffic table in the dictionary for entity " + cfg.focalEntity
                    + " and KPI group " + cfg.kpiName);
            }
            return rs.getString(1);
        } finally {
            stmt.close();
        }
    }

    /**
     * @return the keys of the first count instances in the entity's NC table
     */
    private static String[] findInstances(Connection conn, String entity, int count) throws SQLException {
        String[] table = NCTableLoaderCLI.findEntityTable(conn, entity);
        Statement stmt = conn.createStatement();
        try {
            stmt.setMaxRows(count);
            ResultSet rs = stmt.executeQuery("select " + table[1] + " from " + table[0] + " order by 1");
            List<String> keys = new ArrayList<String>();
            while (rs.next()) {
                keys.add(rs.getString(1));
            }
            if (keys.isEmpty()) {
                throw new SQLException("No instances of entity " + entity + " in " + table[0]);
            }
            return keys.toArray(new String[keys.size()]);
        } finally {
            stmt.close();
        }
    }
}
