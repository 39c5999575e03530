/*
 * Stand-in for the KPI expression library's entity dictionary
 * (com.watchmark.common.expressions.dictionary), which is not available: entities read live from
 * wmn_entity, by name in any case.
 */
package com.watchmark.common.expressions.dictionary;

import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.util.WmSqlUtil;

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
     * @throws WmDictionaryException if no entity has that name or the query fails
     */
    public WmEntity findEntity(String entityName) throws WmDictionaryException {
        WmEntity entity = findEntityIfAny(entityName);
        if (entity == null) {
            throw new WmDictionaryException("Unknown entity: " + entityName);
        }
        return entity;
    }

    /** The entity of that name, or null if there is none. */
    protected WmEntity findEntityIfAny(String entityName) throws WmDictionaryException {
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
            WmSqlUtil.close(rs, stmt);
        }
    }

    /** Drops the connection; the dictionary is not used afterwards. */
    public void clearConnection() {
        conn = null;
    }
}
