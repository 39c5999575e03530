/*
 * Stand-in for the column-name mangler library (com.valvalia.util.mangler), which is not
 * available: keeps the aliases of each naming context in table vmm_column_alias
 * (mangle_context, entity_name, full_name, alias) on the caller's connection, uncommitted.
 */
package com.valvalia.util.mangler;

import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefaultSQLPersister {
    private static final String SELECT =
        "SELECT entity_name, full_name, alias FROM vmm_column_alias WHERE mangle_context = ?";
    private static final String INSERT =
        "INSERT INTO vmm_column_alias (mangle_context, entity_name, full_name, alias) VALUES (?, ?, ?, ?)";

    private final Connection conn;

    public DefaultSQLPersister(Connection conn) {
        this.conn = conn;
    }

    /** The stored aliases of a context, as String[] {entity name, full name, alias}. */
    List load(String context) throws PersistenceException {
        List rows = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(SELECT);
            stmt.setString(1, context);
            rs = stmt.executeQuery();
            while (rs.next()) {
                rows.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
            }
            return rows;
        } catch (SQLException e) {
            throw new PersistenceException("Unable to load the column aliases of " + context + ": " + e.getMessage(), e);
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
    }

    /** Stores new aliases of a context, given as load returns them. */
    void save(String context, List rows) throws PersistenceException {
        if (rows.isEmpty()) {
            return;
        }
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(INSERT);
            for (Iterator it = rows.iterator(); it.hasNext();) {
                String[] row = (String[]) it.next();
                stmt.setString(1, context);
                stmt.setString(2, row[0]);
                stmt.setString(3, row[1]);
                stmt.setString(4, row[2]);
                stmt.addBatch();
            }
            stmt.executeBatch();
        } catch (SQLException e) {
            throw new PersistenceException("Unable to save the column aliases of " + context + ": " + e.getMessage(), e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }
}
