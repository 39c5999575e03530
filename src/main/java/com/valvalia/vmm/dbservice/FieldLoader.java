package com.valvalia.vmm.dbservice;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.vmm.dbservice.exception.DBServiceException;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the names of the existing columns of one table, in upper case, from the data dictionary
 * of the current schema.
 */
public class FieldLoader {

    private static final CTLogger ctlogger = LoggingManager.getLogger(FieldLoader.class);

    /**
     * user_tab_columns covers only the current schema's tables and holds unquoted names in upper
     * case, hence the upper-cased bind value.
     */
    private static final String GET_COLUMNS = "SELECT column_name FROM user_tab_columns WHERE table_name = ?";

    private final String tableName;

    public FieldLoader(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Returns the column names of the table in upper case; a table that does not exist gives an
     * empty list.
     */
    public List loadColumns(Connection connection) throws DBServiceException {

        List names = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.prepareStatement(GET_COLUMNS);
            // A mixed-case table name matches only when its name is stored in upper case.
            stmt.setString(1, tableName.toUpperCase());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Upper-cased again so callers can compare against upper-case names directly.
                names.add(rs.getString(1).toUpperCase());
            }
        } catch (SQLException e) {
            ctlogger.debug1("loadColumns() unable to read the columns of table " + tableName + ": " + e.getMessage());
            // Logged and rethrown, so a failure never passes for a table without columns.
            throw new DBServiceException(e);
        } finally {
            WmSqlUtil.close(rs, stmt);
        }

        // Guarded so the list is turned into a string only when debug4 is on.
        if (ctlogger.isDebug4On()) {
            ctlogger.debug4("loadColumns() table " + tableName + " has columns " + names);
        }
        return names;
    }
}
