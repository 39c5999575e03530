/*
 * Runs SQL over one JDBC Connection that the caller supplies through setConnection. It covers
 * counting and single-value queries, existence checks against Oracle's all_tables, all_views and
 * dba_tablespaces views, and DROP, insert and delete statements. Queries go through count or
 * queryForString, which prepare the statement, read column 1 of the first row, and close the
 * ResultSet and statement in finally. Other statements go through executeStatement. Failures on
 * these paths are logged at debug4 and rethrown as a new SQLException that carries only a message.
 * The connection is never closed here, so the caller owns its lifecycle.
 */
package com.valvalia.vmm.dbservice.impl;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService;
import com.valvalia.vmm.dbservice.JdbcTemplate;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Implementation for the {@link JdbcTemplate} service.
 *
 */
public class DefaultJdbcTemplateImpl implements JdbcTemplate {
    
    /** The logger for this class */
    protected static CTLogger logger = LoggingManager.getLogger(DictionaryService.class);
    /** The Connection object set at runtime */
    private Connection connection = null;

    /**
     * Sets the Connection object at runtime so that the <code>
     * JdbcTemplate</code> is dynamically bound to a DB specified
     * at runtime.
     * 
     * @param conn The Connection object that the <code>JdbcTemplate</code>
     * is using to execute SQL statements.
     */
    public void setConnection(Connection conn)
    {
        // The connection is stored as given, with no check. If a query runs before this is called,
        // the NullPointerException raised inside each try block reaches the caller as an
        // SQLException.
        connection = conn;
    }

	/**
	 * Returns the int in column 1 of the first row, or 0 when the query yields no rows, and
	 * ignores any further rows. For example, a SELECT COUNT(*) that finds 3 rows returns 3.
	 */
	public int count(String sql) throws SQLException {
	       
        ResultSet result = null;
        PreparedStatement stmt = null;
        int count = 0;

        try {

            stmt = connection.prepareStatement(sql);            
            result = stmt.executeQuery();
            if (result.next())
                count = result.getInt(1);

        } catch (Exception e) {
            String errorMessage = "Unable to execute query: " + sql + ". Reason: " + e.getMessage();
            logger.debug4(errorMessage, e);
            // Only the message carries over to the new exception; the original exception and its
            // stack trace appear only in the debug4 log entry.
            throw new SQLException(errorMessage);
        } finally {
           
           // The ResultSet is closed before the statement. A failure while closing it is
           // swallowed, so it cannot hide the query's own exception or stop the statement from
           // being closed.
           try {
            	  if (result != null) {
                  result.close();
            	  }
           } catch (Exception e) {}
           WmSqlUtil.closeStatement(stmt);
        }
        
        return count;
	}
	
    /**
     * Executes the given SQL statement.
     * 
     * @param statement The SQL statement.
     * @throws SQLException if the statement cannot be successfully executed.
     */
    private void executeStatement(String statement) throws SQLException
    {
        Statement stmt = null;
        try {
            
            // A plain Statement runs the text verbatim, with no parameter binding. execute accepts
            // DDL as well as DML, which dropTable, dropView, insert and delete all depend on.
            stmt = connection.createStatement();
            stmt.execute(statement);
        } catch (Exception e) {
            String error = "Unable to execute statement: " + statement + ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new SQLException(error);
        } finally {
           WmSqlUtil.closeStatement(stmt);
        }        
    }

    /**
     * Escapes single quotes so the value can be embedded in a SQL string literal.
     */
    private static String escapeLiteral(String value) {
        // Doubling each single quote keeps the value inside the literal, so it's becomes it''s; a
        // null value returns null.
        return value == null ? null : value.replace("'", "''");
    }
    
	public void dropTable(String table) throws SQLException {

        // Null and empty names are rejected before any SQL is built, and this
        // IllegalArgumentException is not logged. The name goes into the statement verbatim.
        if (table == null || table.length() == 0) {
            throw new IllegalArgumentException(getClass() + "#dropTable: the specified table name cannot be null");
        }
 
        String dropStatement = new StringBuffer("DROP TABLE ").append(table).toString();
        executeStatement(dropStatement);
	}
        
	public boolean tableExists(String table) throws SQLException {
        
        String sql = new StringBuffer(100)
            .append("SELECT COUNT(*) FROM all_tables WHERE table_name  = '")
            .append(escapeLiteral(table))
            .append("'")
            .toString();
        
        try {
        
            // The result is true only for exactly one match. A count of 0 means absent, and a
            // count of 2, as with one name in two schemas visible in all_tables, also gives false.
            // The name is compared as given, with no upper-casing.
            return count(sql) == 1;
        } catch (Exception e) {
            // count already wraps its own failures, so this message nests the earlier one after
            // Reason.
            String error = getClass() + "#tableExists: unable to check if physical table exists: " + 
                table + ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new SQLException(error);
        }
	}
    
    public void dropView(String view) throws SQLException {

        if (view == null || view.length() == 0) {
            throw new IllegalArgumentException(getClass() + "#dropView: the specified view name cannot be null");
        }
 
        String dropStatement = new StringBuffer("DROP VIEW ").append(view).toString();
        executeStatement(dropStatement);
    }
    
    public boolean viewExists(String view) throws SQLException {

        String sql = new StringBuffer(100)
            .append("SELECT COUNT(*) FROM all_views WHERE view_name  = '")
            .append(escapeLiteral(view))
            .append("'")
            .toString();
        
        try {
        
            // The same exactly-one rule as tableExists, applied to view_name in all_views.
            return count(sql) == 1;
        } catch (Exception e) {
            String error = getClass() + "#tableExists: unable to check if physical view exists: " + 
                view + ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new SQLException(error);
        }
    }
    
    public String queryForString(String sql) throws SQLException, IllegalArgumentException {
        
        // The null or empty check sits outside the try, so it reaches the caller as an
        // IllegalArgumentException rather than an SQLException.
        if (sql == null || sql.length() == 0)
            throw new IllegalArgumentException(getClass() + "#queryForString: the specified sql query cannot be null or empty");
        
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String result = null;
        
        try {
            
            stmt = connection.prepareStatement(sql);
            rs = stmt.executeQuery();
            // Returns column 1 of the first row as a string. When there are no rows, or that
            // column holds SQL NULL, the result is null.
            if (rs.next())
                result = rs.getString(1);
        } catch (Exception e) {
            String error = getClass() + "#queryForString: unable to execute query: " + sql + ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new SQLException(error);
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (Exception e) {}
            WmSqlUtil.closeStatement(stmt);          
        }
        
        return result;
    }
    
    
    public int queryForInt(String sql) throws SQLException, IllegalArgumentException {
        
        String resultAsString = queryForString(sql);
        int result = -1;

        try {
            
            // With no row or a NULL value the call is parseInt(null), which throws. That case, and
            // non-numeric text such as 12.5, is rethrown as SQLException, so the -1 initial value
            // is only a placeholder.
            result = Integer.parseInt(resultAsString);
        } catch (Exception e) {
            String error = "Unable to retrieve int value from query: " + sql + ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new SQLException(error);
        }
        
        return result;
    }
    
    
    public float queryForFloat(String sql) throws SQLException, IllegalArgumentException {
        
        String resultAsString = queryForString(sql);
        float result = -1f;

        try {
            
            // Float.parseFloat(null) throws a NullPointerException, which is also caught here, so
            // an empty result becomes an SQLException; text such as 3.5 gives 3.5f.
            result = Float.parseFloat(resultAsString);
        } catch (Exception e) {
            String error = "Unable to retrieve float value from query: " + sql + ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new SQLException(error);
        }
        
        return result;
    }
    
    
	public boolean isValidTablespace(String tablespace) throws SQLException {
        
        if (tablespace == null || tablespace.length() == 0)
            throw new IllegalArgumentException(getClass() + "#isValidTablespace: the specified tablespace name cannot be null or empty");
        
        boolean isValid = false;
        // UPPER runs on the database side, so a lower-case argument such as users matches a stored
        // USERS. The check needs exactly one matching row in dba_tablespaces.
        String sql = new StringBuffer(100)
            .append("SELECT count( * ) FROM dba_tablespaces ")
            .append("WHERE TABLESPACE_NAME = UPPER('")
            .append(escapeLiteral(tablespace)).append("') ")
            .toString();
        
        try {
            
            isValid = count(sql) == 1;
        } catch (Exception e) {
            String error = "Unable to check validity of tablespace: " + tablespace + ", sql= " + sql + ". Reason:" + e.getMessage();
            logger.debug4(error, e);
            throw new SQLException(error);
        }
        
        return isValid;
	}
	
	public void insert(String sql) throws SQLException {
	    // insert and delete both pass the caller's full SQL to executeStatement, and neither
	    // checks which kind of statement it is.
	    executeStatement(sql);	    
	}
	
    public void delete(String sql) throws SQLException {
        executeStatement(sql);
    }
}
