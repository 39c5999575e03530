/*
 * Stand-in for the platform's database test base (com.watchmark.common.testutil), which is not
 * available: a JUnit 3 test case with a connection opened in setUp (autocommit off) and rolled
 * back and closed in tearDown. The database comes from the system properties vmm.test.db.url
 * (default jdbc:oracle:thin:@localhost:1521:vtdb), vmm.test.db.user and vmm.test.db.password.
 */
package com.watchmark.common.testutil;

import java.sql.Connection;

import com.watchmark.common.util.DbConnectionUtil;

import junit.framework.TestCase;

public abstract class DBTestCase extends TestCase {
    public static final String URL_PROPERTY = "vmm.test.db.url";
    private static final String USER_PROPERTY = "vmm.test.db.user";
    private static final String PASSWORD_PROPERTY = "vmm.test.db.password";
    private static final String DEFAULT_URL = "jdbc:oracle:thin:@localhost:1521:vtdb";

    protected Connection _connection;

    public DBTestCase(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        super.setUp();
        _connection = DbConnectionUtil.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL),
                System.getProperty(USER_PROPERTY), System.getProperty(PASSWORD_PROPERTY), false);
    }

    protected void tearDown() throws Exception {
        if (_connection != null) {
            try {
                _connection.rollback();
            } finally {
                _connection.close();
                _connection = null;
            }
        }
        super.tearDown();
    }
}
