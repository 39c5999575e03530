/*
 * Stand-in for the UUID library (com.valvalia.util.uuid.impl), which is not available: the KPI
 * UUIDs of some entities, read from and added to table vmm_kpi_uuid (entity_name, focal_entity,
 * kpi_name, table_name, uuid, uuid2). Entity names are kept in upper case. The rows outlive an
 * uninstall, so a KPI gets the same UUID when it is installed again.
 */
package com.valvalia.util.uuid.impl;

import com.valvalia.util.uuid.UUIDCache;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SummariesUUIDCache implements UUIDCache {
    static final String SELECT_ENTITY =
        "SELECT focal_entity, kpi_name, uuid FROM vmm_kpi_uuid WHERE entity_name = ?";
    static final String COUNT_KEY =
        "SELECT COUNT(*) FROM vmm_kpi_uuid WHERE entity_name = ? AND focal_entity = ? AND kpi_name = ?";
    static final String INSERT =
        "INSERT INTO vmm_kpi_uuid (entity_name, focal_entity, kpi_name, table_name, uuid, uuid2) VALUES (?, ?, ?, ?, ?, ?)";

    private final Connection conn;
    /** key(entity, focal entity, kpi) -> uuid */
    private final Map uuids = new HashMap();
    /** String[] {entity, focal entity, kpi, table, uuid, uuid2} not yet stored */
    private final List added = new ArrayList();

    /**
     * Reads the UUIDs of the given entities' KPIs.
     *
     * @throws IllegalStateException if they cannot be read
     */
    public SummariesUUIDCache(Connection conn, List entities) {
        this.conn = conn;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(SELECT_ENTITY);
            for (Iterator it = entities.iterator(); it.hasNext();) {
                String entity = upper((String) it.next());
                stmt.setString(1, entity);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    uuids.put(key(entity, rs.getString(1), rs.getString(2)), rs.getString(3));
                }
                rs.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to read the KPI UUIDs of " + entities + ": " + e.getMessage(), e);
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
    }

    public String getUUID(String entity, String focalEntity, String kpiName) {
        return (String) uuids.get(key(entity, focalEntity, kpiName));
    }

    public String addUUID(String entity, String focalEntity, String kpiName, String table, String uuid, String uuid2) {
        String known = getUUID(entity, focalEntity, kpiName);
        if (known != null) {
            return known;
        }
        uuids.put(key(entity, focalEntity, kpiName), uuid);
        added.add(new String[] { upper(entity), upper(focalEntity), kpiName, table, uuid, uuid2 });
        return uuid;
    }

    /** Inserts the added entries that are not stored yet (another install may have stored them). */
    public void flush() throws SQLException {
        store(conn, added);
        added.clear();
    }

    public void close() {
        uuids.clear();
        added.clear();
    }

    /** Inserts rows {entity, focal entity, kpi, table, uuid, uuid2} whose key is not stored yet. */
    static void store(Connection conn, List rows) throws SQLException {
        PreparedStatement count = null;
        PreparedStatement insert = null;
        ResultSet rs = null;
        try {
            count = conn.prepareStatement(COUNT_KEY);
            insert = conn.prepareStatement(INSERT);
            for (Iterator it = rows.iterator(); it.hasNext();) {
                String[] row = (String[]) it.next();
                for (int i = 0; i < 3; i++) {
                    count.setString(i + 1, row[i]);
                }
                rs = count.executeQuery();
                rs.next();
                boolean stored = rs.getInt(1) > 0;
                rs.close();
                if (!stored) {
                    for (int i = 0; i < 6; i++) {
                        insert.setString(i + 1, row[i]);
                    }
                    insert.executeUpdate();
                }
            }
        } finally {
            WmSqlUtil.close(rs, count);
            WmSqlUtil.closeStatement(insert);
        }
    }

    private static String key(String entity, String focalEntity, String kpiName) {
        return upper(entity) + "\u0000" + upper(focalEntity) + "\u0000" + kpiName;
    }

    private static String upper(String s) {
        return s == null ? null : s.toUpperCase();
    }
}
