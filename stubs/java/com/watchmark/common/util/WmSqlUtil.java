/*
 * Stand-in for the platform JDBC helpers (com.watchmark.common.util), which are not available:
 * null-safe, quiet close and rollback. A failure is only logged at debug level.
 */
package com.watchmark.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;

public class WmSqlUtil {
    private static final CTLogger logger = LoggingManager.getLogger(WmSqlUtil.class);

    public static void closeStatement(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                logger.debug4("Cannot close statement", e);
            }
        }
    }

    public static void closeResultSet(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                logger.debug4("Cannot close result set", e);
            }
        }
    }

    public static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.debug4("Cannot close connection", e);
            }
        }
    }

    public static void close(Statement statement) {
        closeStatement(statement);
    }

    public static void close(ResultSet resultSet) {
        closeResultSet(resultSet);
    }

    public static void close(ResultSet resultSet, Statement statement) {
        closeResultSet(resultSet);
        closeStatement(statement);
    }

    public static void close(Statement statement, ResultSet resultSet) {
        closeResultSet(resultSet);
        closeStatement(statement);
    }

    public static void rollback(Connection connection) {
        if (connection != null) {
            try {
                connection.rollback();
            } catch (SQLException e) {
                logger.debug4("Cannot roll back", e);
            }
        }
    }

    public static void rollbackAndClose(Connection connection) {
        rollback(connection);
        closeConnection(connection);
    }
}
