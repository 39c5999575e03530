/*
 * Stands in for Oracle's JDBC type codes (oracle.jdbc.driver.OracleTypes): the REF CURSOR type
 * that the Oracle database stand-in returns as a ResultSet from getObject.
 */
package oracle.jdbc.driver;

/**
 * Defines only CURSOR, of Oracle's many type codes.
 */
public class OracleTypes {

    public static final int CURSOR = -10;
}
