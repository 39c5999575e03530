package com.valvalia.vmm.dbservice;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.vmm.dbservice.exception.DBServiceException;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Service for handling comments on the generated tables. When the columns are named after the
 * field ids, a column name says nothing to a reader of the schema, so each such column is commented
 * with the name of its field. With plain column names the comment is left out.
 */
public class DBCommentService {

    private static final CTLogger ctlogger = LoggingManager.getLogger(DBCommentService.class);

    private final Connection ddlConnection;

    private final boolean useFieldIDsForColumns;

    /**
     * @param ddlConnection the connection DDL is issued on
     * @param useFieldIDsForColumns whether the columns are named after the field ids
     */
    public DBCommentService(Connection ddlConnection, boolean useFieldIDsForColumns) {
        this.ddlConnection = ddlConnection;
        this.useFieldIDsForColumns = useFieldIDsForColumns;
    }

    /**
     * Comments the column with the given text. Nothing is done when the columns carry the field
     * names themselves or when there is no text. COMMENT takes no bind parameters, so the text is
     * written as a literal with its quotes doubled.
     */
    public void commentColumn(String table, String column, String comment) throws DBServiceException {

        if (!useFieldIDsForColumns || comment == null || comment.length() == 0) {
            return;
        }

        String ddl = "COMMENT ON COLUMN " + table + "." + column + " IS '" + comment.replace("'", "''") + "'";
        Statement stmt = null;
        try {
            stmt = ddlConnection.createStatement();
            stmt.execute(ddl);
        } catch (SQLException e) {
            ctlogger.debug1("commentColumn() failed: " + ddl + ". Reason: " + e.getMessage());
            throw new DBServiceException(e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }
}
