/*
 * Stand-in for the summary service's command-line task (com.valvalia.pm.summaryservice), which is
 * not available. execute() keeps one summary_definition row (summary_name, intervals,
 * source_intervals) per base name: the intervals to build, e.g. "daily,weekly", and the interval
 * each is built from, e.g. "raw,daily"; both lists hold Rate texts. Rows are written on the DML
 * connection and left to the caller's transaction. syncSummary() checks every stored definition
 * against the database and warns of each summary table <NAME>_<group> (e.g. CELL_DSM) missing.
 */
package com.valvalia.pm.summaryservice.tasks.cli;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.watchmark.common.expressions.kpi.Rate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class UpdateSummaryCLITask {
    private static final CTLogger logger = LoggingManager.getLogger(UpdateSummaryCLITask.class);

    private static final String UPDATE = "UPDATE summary_definition SET summary_name = ?, intervals = ?,"
        + " source_intervals = ? WHERE upper(summary_name) = upper(?)";
    private static final String INSERT =
        "INSERT INTO summary_definition (summary_name, intervals, source_intervals) VALUES (?, ?, ?)";
    private static final String SELECT_ALL = "SELECT summary_name, intervals FROM summary_definition";

    /** The DML connection of the last execute, which syncSummary checks the definitions on. */
    private static Connection lastConnection;

    private String sourceTable;
    private String intervals;
    private String sourceIntervals;
    private Connection dmlConnection;

    /** The base name of the summaries, e.g. CELL for CELL_TAB. */
    public void setSourceTable(String sourceTable) {
        this.sourceTable = sourceTable;
    }

    public void setIntervals(String intervals) {
        this.intervals = intervals;
    }

    public void setSourceIntervals(String sourceIntervals) {
        this.sourceIntervals = sourceIntervals;
    }

    /** Not used: the stand-in creates no tables. */
    public void setDDLConnection(Connection ddlConnection) {
    }

    public void setDMLConnection(Connection dmlConnection) {
        this.dmlConnection = dmlConnection;
    }

    /**
     * Stores the definition of the source table's summaries, replacing the one stored under the
     * same name in any case.
     *
     * @throws IllegalArgumentException if an interval is not a rate, or the lists differ in length
     */
    public void execute() throws SQLException {
        int targets = checkIntervals(intervals);
        if (sourceIntervals != null && checkIntervals(sourceIntervals) != targets) {
            throw new IllegalArgumentException("UpdateSummaryCLITask: intervals '" + intervals
                    + "' and source intervals '" + sourceIntervals + "' differ in number");
        }
        PreparedStatement stmt = null;
        try {
            stmt = dmlConnection.prepareStatement(UPDATE);
            stmt.setString(1, sourceTable);
            stmt.setString(2, intervals);
            stmt.setString(3, sourceIntervals);
            stmt.setString(4, sourceTable);
            int updated = stmt.executeUpdate();
            stmt.close();
            if (updated == 0) {
                stmt = dmlConnection.prepareStatement(INSERT);
                stmt.setString(1, sourceTable);
                stmt.setString(2, intervals);
                stmt.setString(3, sourceIntervals);
                stmt.executeUpdate();
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        lastConnection = dmlConnection;
        logger.debug1("summary definition " + sourceTable + ": intervals=" + intervals + ", source intervals="
                + sourceIntervals);
    }

    /** Number of intervals in a comma list (0 for null or empty); each must be a rate. */
    private static int checkIntervals(String list) {
        int n = 0;
        for (StringTokenizer t = new StringTokenizer(list == null ? "" : list, ","); t.hasMoreTokens(); n++) {
            String interval = t.nextToken().trim();
            if (Rate.getRate(interval) == null) {
                throw new IllegalArgumentException("UpdateSummaryCLITask: unknown interval: " + interval);
            }
        }
        return n;
    }

    /**
     * Checks the stored summary definitions on the DML connection of the last execute and warns
     * of every summary table missing; does nothing when no execute ran or its connection is closed.
     */
    public void syncSummary() throws SQLException {
        Connection conn = lastConnection;
        if (conn == null || conn.isClosed()) {
            logger.debug1("summary definitions not synchronised: no open connection");
            return;
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(SELECT_ALL);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String name = rs.getString(1);
                String list = rs.getString(2);
                for (StringTokenizer t = new StringTokenizer(list == null ? "" : list, ","); t.hasMoreTokens();) {
                    String group = Rate.toGroupShortName(t.nextToken().trim());
                    String table = (name + "_" + group).toUpperCase();
                    if (group == null || !tableExists(conn, table)) {
                        logger.warn("summary definition " + name + ": summary table " + table + " does not exist");
                    }
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    private static boolean tableExists(Connection conn, String table) throws SQLException {
        ResultSet rs = conn.getMetaData().getTables(null, null, table, new String[] { "TABLE" });
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }
}
