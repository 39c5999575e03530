package com.valvalia.pm.vmm.service.spi.audit.dao;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.service.spi.audit.exception.AuditLogException;
import com.valvalia.pm.vmm.service.spi.audit.model.AuditLogData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the audit log in table vmm_audit_log, one row per entry: tech pack name, release, time
 * (milliseconds since the epoch) and message. An entry is known by its tech pack, release and
 * time. Also counts what a tech pack owns in the dictionary, for the audit message of an install.
 * <p>
 * Every statement runs on the connection given to the constructor, which this class never
 * commits, rolls back or closes.
 */
public class AuditLogServiceDAO {
    private static final CTLogger logger = LoggingManager.getLogger(AuditLogServiceDAO.class);

    /** The size of vmm_audit_log.message; longer messages are cut to it */
    private static final int MAX_MESSAGE_LENGTH = 4000;

    private static final String INSERT_LOG =
            "INSERT INTO vmm_audit_log (tpmname, tp_release, log_time, message) VALUES (?, ?, ?, ?)";
    /**
     * The release is bound twice. tp_release = NULL is never true in SQL, so the IS NULL branch
     * lets a null release match.
     */
    private static final String UPDATE_LOG =
            "UPDATE vmm_audit_log SET message = ? WHERE tpmname = ? AND log_time = ? "
            + "AND (tp_release = ? OR (tp_release IS NULL AND ? IS NULL))";
    /**
     * This uses the same null matching as UPDATE_LOG. Every entry of that name and release is
     * removed, whatever its time.
     */
    private static final String DELETE_LOG =
            "DELETE FROM vmm_audit_log WHERE tpmname = ? AND (tp_release = ? OR (tp_release IS NULL AND ? IS NULL))";
    private static final String GET_LOG_SELECT =
            "SELECT tpmname, tp_release, log_time, message FROM vmm_audit_log ";
    private static final String GET_TP_LOG = GET_LOG_SELECT + "WHERE tpmname = ? ORDER BY log_time";
    /**
     * Entries with the same log_time are ordered by tech pack name.
     */
    private static final String GET_ALL_LOG = GET_LOG_SELECT + "ORDER BY log_time, tpmname";
    /** The tables that the tech pack owns in the dictionary */
    private static final String COUNT_TP_TABLES =
            "SELECT COUNT(*) FROM vmm_tp_table_mapping m, wmd_dict_table t WHERE t.table_id = m.table_id AND m.tp_id = ?";
    /** The columns of the tables that the tech pack owns in the dictionary */
    private static final String COUNT_TP_COLUMNS =
            "SELECT COUNT(*) FROM vmm_tp_table_mapping m, wmd_col_def c WHERE c.table_id = m.table_id AND m.tp_id = ?";

    private Connection conn = null;

    public AuditLogServiceDAO(Connection conn) {
        this.conn = conn;
    }

    /**
     * This is the same connection every call uses; closing it makes every later call fail.
     */
    public Connection getConn() {
        return conn;
    }

    public void insertAuditLog(AuditLogData data) throws AuditLogException {
        try {
            // The time is boxed as a Long so that setObject binds a number. A null release is
            // bound as an SQL NULL.
            update(INSERT_LOG, new Object[] {data.getTechPackName(), data.getRelease(),
                    Long.valueOf(data.getLogTime()), cut(data.getMessage())});
        } catch (SQLException e) {
            throw new AuditLogException("Unable to insert audit log entry " + data, e);
        }
    }

    /**
     * Gives the entry of the data's tech pack, release and time the data's message.
     */
    public void updateAuditLog(AuditLogData data) throws AuditLogException {
        try {
            // The values must follow the order of the placeholders, with the release given twice.
            // If no entry matches, nothing changes and no exception is thrown.
            int count = update(UPDATE_LOG, new Object[] {cut(data.getMessage()), data.getTechPackName(),
                    Long.valueOf(data.getLogTime()), data.getRelease(), data.getRelease()});
            logger.debug4("updateAuditLog() updated " + count + " entries");
        } catch (SQLException e) {
            throw new AuditLogException("Unable to update audit log entry " + data, e);
        }
    }

    /**
     * Deletes the entries of the tech pack's name and release.
     */
    public void deleteAuditLog(TPModuleInfo tpModuleInfo) throws AuditLogException {
        try {
            // The release is bound twice for the null match in DELETE_LOG.
            int count = update(DELETE_LOG, new Object[] {tpModuleInfo.getName(), tpModuleInfo.getRelease(),
                    tpModuleInfo.getRelease()});
            logger.debug4("deleteAuditLog() deleted " + count + " entries of " + tpModuleInfo.getName());
        } catch (SQLException e) {
            throw new AuditLogException("Unable to delete the audit log of tech pack " + tpModuleInfo.getName(), e);
        }
    }

    /**
     * @return the AuditLogData of the named tech pack, oldest first.
     */
    public Collection getAuditLogDetails(String techPackName) throws AuditLogException {
        // The name must not be null: a null name would leave the parameter unbound, and the query
        // would fail with an AuditLogException.
        return query(GET_TP_LOG, techPackName);
    }

    /**
     * @return every AuditLogData, oldest first.
     */
    public Collection getAuditLogDetails() throws AuditLogException {
        // GET_ALL_LOG has no parameter, so a null name binds nothing.
        return query(GET_ALL_LOG, null);
    }

    /**
     * @return the number of tables the tech pack owns in the dictionary.
     */
    public int getTechPackTableCount(int techPackID) throws AuditLogException {
        return count(COUNT_TP_TABLES, techPackID);
    }

    /**
     * @return the number of columns of the tables the tech pack owns in the dictionary.
     */
    public int getTechPackColumnCount(int techPackID) throws AuditLogException {
        return count(COUNT_TP_COLUMNS, techPackID);
    }

    private int count(String sql, int techPackID) throws AuditLogException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, techPackID);
            rs = stmt.executeQuery();
            // COUNT(*) gives one row, so a tech pack with nothing in the dictionary gives 0.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new AuditLogException("Unable to count the dictionary objects of tech pack " + techPackID, e);
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
    }

    /**
     * Runs a query of entries, with the tech pack name bound when it is not null.
     */
    private Collection query(String sql, String techPackName) throws AuditLogException {
        List entries = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sql);
            // A null name is passed only with a query that has no parameter.
            if (techPackName != null) {
                stmt.setString(1, techPackName);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                entries.add(new AuditLogData(rs.getString(1), rs.getString(2), rs.getLong(3), rs.getString(4)));
            }
        } catch (SQLException e) {
            throw new AuditLogException("Unable to read the audit log", e);
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
        return entries;
    }

    /**
     * Runs an insert, update or delete with the values bound in order; a null value is bound as an
     * SQL NULL of type VARCHAR.
     *
     * @return the number of rows changed
     */
    private int update(String sql, Object[] values) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                // setObject with null gives no SQL type, which a driver may reject. A typed NULL
                // binds a null release or message.
                if (values[i] == null) {
                    stmt.setNull(i + 1, Types.VARCHAR);
                } else {
                    stmt.setObject(i + 1, values[i]);
                }
            }
            // This returns 0 when no row matches.
            return stmt.executeUpdate();
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

    /**
     * A 4500-character message keeps its first 4000 characters. A null message stays null.
     */
    private static String cut(String message) {
        if (message != null && message.length() > MAX_MESSAGE_LENGTH) {
            return message.substring(0, MAX_MESSAGE_LENGTH);
        }
        return message;
    }
}
