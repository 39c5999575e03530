package com.valvalia.vmm.dbservice;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.vmm.dbservice.exception.DBServiceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Wraps the result of DatabaseMetaData.getTables, turning its SQL errors into DBServiceException.
 */
public class MetaDataResults {

    private static final CTLogger ctlogger = LoggingManager.getLogger(MetaDataResults.class);

    /**
     * Nothing here closes the result set except close(), so callers must call it when done.
     */
    private final ResultSet results;

    public MetaDataResults(ResultSet results) {
        this.results = results;
    }

    public boolean next() throws DBServiceException {
        try {
            return results.next();
        } catch (SQLException e) {
            // The SQL error becomes the cause of the DBServiceException.
            throw new DBServiceException(e);
        }
    }

    /**
     * The TABLE_NAME column of the current row.
     */
    public String getTableName() throws DBServiceException {
        try {
            // Valid only after next() has returned true; the column is read by its metadata name.
            return results.getString("TABLE_NAME");
        } catch (SQLException e) {
            throw new DBServiceException(e);
        }
    }

    /**
     * A failure to close is only logged, since the rows have been read by then.
     */
    public void close() {
        try {
            results.close();
        } catch (SQLException e) {
            // Logged only at debug4, so a failed close does not hide the rows already read.
            ctlogger.debug4("close() failed: " + e.getMessage());
        }
    }
}
