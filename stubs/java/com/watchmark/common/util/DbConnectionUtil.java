/*
 * Stand-in for the platform connection helper (com.watchmark.common.util), which is not
 * available: opens a database URL through the Oracle data source. The credentials may be inside
 * the URL (jdbc:oracle:thin:USER/PASSWORD@HOST:PORT:SID); a null user or password is not set.
 */
package com.watchmark.common.util;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;

public class DbConnectionUtil {
    public static Connection getConnection(String url, String user, String password, boolean autoCommit)
            throws SQLException {
        OracleDataSource dataSource = new OracleDataSource();
        dataSource.setURL(url);
        if (user != null) {
            dataSource.setUser(user);
        }
        if (password != null) {
            dataSource.setPassword(password);
        }
        Connection connection = dataSource.getConnection();
        connection.setAutoCommit(autoCommit);
        return connection;
    }
}
