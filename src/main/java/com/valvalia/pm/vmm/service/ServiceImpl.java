package com.valvalia.pm.vmm.service;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Base of the JDBC services. It holds the connection that the services run their PL/SQL calls on
 * and binds the IN parameters of those calls. The connection is never committed, rolled back or
 * closed here; that is left to whoever set it.
 */
public abstract class ServiceImpl {
    protected static final CTLogger logger = LoggingManager.getLogger(ServiceImpl.class);

    /**
     * The connection the statements are prepared on; null until setConnection is called.
     */
    protected Connection conn = null;

    /**
     * Replaces the connection; the one held before is left open.
     */
    public void setConnection(Connection connection) {
        this.conn = connection;
    }

    public Connection getConnection() {
        return conn;
    }

    /**
     * Runs the prepared call. Its parameters must all be bound first.
     */
    protected void executeStatement(CallableStatement stmt) throws SQLException {
        // Whether the call returned a result set is not checked.
        stmt.execute();
    }

    /**
     * Binds a string IN parameter. A null value is bound as an SQL NULL of type VARCHAR.
     *
     * @param name the parameter's name in the procedure, used only for the log.
     */
    protected void setParameter(CallableStatement stmt, int index, String name, String value)
            throws SQLException {
        // Checked first so the log string is built only when debug4 is on.
        if (logger.isDebug4On()) {
            logger.debug4("setParameter() " + index + " " + name + " = " + value);
        }
        if (value == null) {
            // A typed NULL, so the driver is told the parameter type even without a value.
            stmt.setNull(index, Types.VARCHAR);
        } else {
            stmt.setString(index, value);
        }
    }

    /**
     * Binds an integer IN parameter.
     *
     * @param name the parameter's name in the procedure, used only for the log.
     */
    protected void setParameter(CallableStatement stmt, int index, String name, int value)
            throws SQLException {
        if (logger.isDebug4On()) {
            logger.debug4("setParameter() " + index + " " + name + " = " + value);
        }
        // A primitive int cannot be null, so there is no NULL case here.
        stmt.setInt(index, value);
    }
}
