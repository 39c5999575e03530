/*
 * Stand-in for the KPI expression library's entity dictionary
 * (com.watchmark.common.expressions.dictionary), which is not available: entities read live from
 * wmn_entity, by name in any case.
 */
package com.watchmark.common.expressions.dictionary;

import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class WmProspectDictionary {
    private static final String FIND_ENTITY =
        "SELECT entity_id, entity_name, fdn_attr FROM wmn_entity WHERE upper(entity_name) = upper(?)";

    protected Connection conn;

    public WmProspectDictionary(Connection conn) {
        this.conn = conn;
    }

    /**
     * @throws WmDictionaryException if no entity has that name, the dictionary has no connection
     *         or the query fails
     */
    public WmEntity findEntity(String entityName) throws WmDictionaryException {
        WmEntity entity = lookupEntity(entityName);
        if (entity == null) {
            throw new WmDictionaryException("Unknown entity: " + entityName);
        }
        return entity;
    }

    /** The entity of that name, or null if there is none. */
    protected WmEntity lookupEntity(String entityName) throws WmDictionaryException {
        if (conn == null) {
            throw new WmDictionaryException("The entity dictionary has no connection");
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(FIND_ENTITY);
            stmt.setString(1, entityName);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return new WmEntity(rs.getInt(1), rs.getString(2), rs.getString(3));
        } catch (SQLException e) {
            throw new WmDictionaryException("Unable to read entity " + entityName + ": " + e.getMessage(), e);
        } finally {
            close(rs, stmt);
        }
    }

    /** Drops the connection; later lookups fail. */
    public void clearConnection() {
        conn = null;
    }

    protected static void close(ResultSet rs, PreparedStatement stmt) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            // nothing left to release
        }
    }
}
