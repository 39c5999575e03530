package com.valvalia.vmm.dbservice;

import java.sql.SQLException;

/**
 * Small set of JDBC helpers bound to one connection: counts, single-value queries, existence
 * checks and drops of tables and views. Every call may fail with a SQLException.
 */
public interface JdbcTemplate {

    /**
     * Runs a query returning a single number and gives the first column of the first row, or 0
     * when no row comes back.
     */
    public int count(String sql) throws SQLException;

    public boolean tableExists(String table) throws SQLException;

    public boolean viewExists(String view) throws SQLException;

    /**
     * Dropping a table or view that is not there is left to the implementation; tableExists and
     * viewExists let callers check first.
     */
    public void dropTable(String table) throws SQLException;

    public void dropView(String view) throws SQLException;

    /**
     * Gives the first column of the first row as a string, or null when no row comes back.
     */
    public String queryForString(String sql) throws SQLException;

    /**
     * True when the named tablespace exists in the database.
     */
    public boolean isValidTablespace(String tablespace) throws SQLException;
}
