/*
 * Stands in for Oracle's thin-driver data source (oracle.jdbc.pool.OracleDataSource). Connections
 * come from the Oracle database stand-in (dbstandin.Standin), which hands the work on to H2 in
 * Oracle mode: jdbc:oracle:thin:[USER/PASSWORD]@HOST:PORT:SID reaches the H2 TCP server on
 * HOST:PORT, database SID; any other jdbc: URL is opened as given.
 */
package oracle.jdbc.pool;

import dbstandin.Standin;

import java.sql.Connection;
import java.sql.SQLException;

public class OracleDataSource {

    private String url;
    private String user;
    private String password;

    public OracleDataSource() throws SQLException {
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Unlike Oracle's class, this never builds a URL from server properties.
     */
    public Connection getConnection() throws SQLException {
        return Standin.open(url, user, password);
    }
}
