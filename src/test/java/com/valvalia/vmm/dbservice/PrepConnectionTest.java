/*
 * Checks that statement errors raised through PrepConnection, wrapped around an in-memory H2
 * connection, reach the caller as SQLException for both prepared statements and calls.
 */
package com.valvalia.vmm.dbservice;

import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

public class PrepConnectionTest {

    @Test
    public void statementErrorsReachTheCallerAsSQLException() throws SQLException {
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:")) {
            PrepConnection connection = new PrepConnection(h2);
            // Each statement has only one parameter, so setting parameter 2 must fail.
            assertThrows(SQLException.class, () -> connection.prepareStatement("select ?").setInt(2, 1));
            assertThrows(SQLException.class, () -> connection.prepareCall("call abs(?)").setInt(2, 1));
        }
    }
}
