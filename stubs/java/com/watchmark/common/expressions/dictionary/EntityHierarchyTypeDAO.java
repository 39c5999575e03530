/*
 * Stand-in for the KPI expression library's hierarchy-type lookup
 * (com.watchmark.common.expressions.dictionary), which is not available. The entity hierarchy of
 * a database is the system variable ENTITY_HIERARCHY_TYPE in wm_system_variable: "NC" (any case)
 * for entities backed by NC tables, anything else or no variable for the classic context
 * hierarchy.
 */
package com.watchmark.common.expressions.dictionary;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EntityHierarchyTypeDAO {
    private static final String HIERARCHY_TYPE =
        "SELECT variable_value FROM wm_system_variable WHERE variable_name = ?";

    /** True for the NC hierarchy, false for the context hierarchy. */
    public static boolean getHierarchyMode(Connection conn) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(HIERARCHY_TYPE);
        try {
            stmt.setString(1, "ENTITY_HIERARCHY_TYPE");
            ResultSet rs = stmt.executeQuery();
            String type = rs.next() ? rs.getString(1) : null;
            return type != null && "NC".equalsIgnoreCase(type.trim());
        } finally {
            stmt.close();
        }
    }
}
