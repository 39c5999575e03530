/*
 * Stand-in for the UUID library (com.valvalia.util.uuid.impl), which is not available: records
 * the UUID of every installed column KPI in vmm_kpi_uuid (see SummariesUUIDCache), keyed by its
 * entity and its full name without the leading '&', where the KPI has no entry yet. A KPI that is
 * uninstalled and installed again then gets its UUID back.
 */
package com.valvalia.util.uuid.impl;

import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UpdateService {
    private static final String INSTALLED_COLUMNS =
        "SELECT e.entity_name, n.name, t.table_name, fm.uuid "
        + "FROM vmm_tp_field_mapping fm "
        + "JOIN wmd_field_def fd ON fd.field_id = fm.field_id "
        + "JOIN wmd_dict_name n ON n.field_id = fm.field_id "
        + "JOIN wmn_entity e ON e.entity_id = fd.entity_id "
        + "LEFT JOIN wmd_col_def cd ON cd.field_id = fm.field_id "
        + "LEFT JOIN wmd_dict_table t ON t.table_id = cd.table_id "
        + "WHERE fm.uuid IS NOT NULL AND fd.field_type = 'C'";

    private final Connection conn;

    public UpdateService(Connection conn) {
        this.conn = conn;
    }

    /** @throws IllegalStateException if the UUIDs cannot be read or stored */
    public void updateTechpackUUIDs() {
        List rows = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(INSTALLED_COLUMNS);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String entity = rs.getString(1).toUpperCase();
                String name = rs.getString(2);
                String table = rs.getString(3);
                String uuid = rs.getString(4);
                rows.add(new String[] { entity, entity, name.startsWith("&") ? name.substring(1) : name,
                        table == null ? "n/a" : table, uuid, uuid });
            }
            SummariesUUIDCache.store(conn, rows);
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to update the KPI UUIDs: " + e.getMessage(), e);
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
    }
}
