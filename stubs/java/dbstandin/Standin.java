/*
 * Part of the Oracle database stand-in, which replaces the product's Oracle server and thin
 * client with H2 in Oracle mode: opens the H2 database an Oracle URL names, puts the product's
 * schema (vmm_schema.sql) and the stand-in's dictionary views (dbstandin/oracle_dictionary.sql)
 * into a database that lacks them, and hands the connection out wrapped (StandinConnection).
 */
package dbstandin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Standin {

    /** jdbc:oracle:thin:[USER/PASSWORD]@HOST:PORT:SID */
    private static final Pattern THIN_URL = Pattern.compile("jdbc:oracle:thin:(?:[^@]*)@([^:]+):(\\d*):(.+)");

    private Standin() {
    }

    /**
     * A wrapped connection to the database the URL names: an Oracle thin URL opens
     * jdbc:h2:tcp://HOST:PORT/SID;MODE=Oracle, any other jdbc: URL is opened as given. H2 is
     * always entered as its default user; user and password are only passed to other drivers.
     */
    public static Connection open(String url, String user, String password) throws SQLException {
        if (url == null) {
            throw new SQLException("No URL set on the data source");
        }
        Matcher thin = THIN_URL.matcher(url);
        if (thin.matches()) {
            String port = thin.group(2).length() == 0 ? "1521" : thin.group(2);
            url = "jdbc:h2:tcp://" + thin.group(1) + ":" + port + "/" + thin.group(3) + ";MODE=Oracle";
        }
        Connection raw;
        if (url.startsWith("jdbc:h2:")) {
            // H2 is always opened as sa with an empty password, and the user and password passed
            // in are dropped, whereas the Oracle thin driver logs on with them.
            raw = DriverManager.getConnection(url, "sa", "");
            try {
                install(raw);
            } catch (SQLException e) {
                raw.close();
                throw e;
            }
        } else {
            raw = DriverManager.getConnection(url, user, password);
        }
        return StandinConnection.wrap(raw);
    }

    private static synchronized void install(Connection raw) throws SQLException {
        if (!tableExists(raw, "VMM_CATALOG")) {
            runScript(raw, "/vmm_schema.sql");
        }
        if (!tableExists(raw, "DBA_TABLESPACES")) {
            runScript(raw, "/dbstandin/oracle_dictionary.sql");
        }
    }

    private static boolean tableExists(Connection raw, String table) throws SQLException {
        return PkgSupport.queryInt(raw, "SELECT COUNT(*) FROM information_schema.tables "
            + "WHERE table_schema = SCHEMA() AND table_name = ?", table).intValue() > 0;
    }

    /** Runs a classpath SQL script: statements end with ';', "--" starts a comment. */
    private static void runScript(Connection raw, String resource) throws SQLException {
        String text;
        InputStream in = Standin.class.getResourceAsStream(resource);
        if (in == null) {
            throw new SQLException("Schema script " + resource + " is not on the classpath");
        }
        try {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            in.close();
        } catch (IOException e) {
            throw new SQLException("Cannot read schema script " + resource, e);
        }
        boolean autoCommit = raw.getAutoCommit();
        raw.setAutoCommit(true);
        Statement st = raw.createStatement();
        try {
            for (String sql : statements(text)) {
                try {
                    st.execute(sql);
                } catch (SQLException e) {
                    throw new SQLException(resource + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
                }
            }
        } finally {
            st.close();
            raw.setAutoCommit(autoCommit);
        }
    }

    private static List<String> statements(String text) {
        List<String> statements = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '-' && text.startsWith("--", i)) {
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
                current.append('\n');
                continue;
            } else if (!quoted && ch == ';') {
                if (current.toString().trim().length() > 0) {
                    statements.add(current.toString().trim());
                }
                current.setLength(0);
                continue;
            }
            current.append(ch);
        }
        if (current.toString().trim().length() > 0) {
            statements.add(current.toString().trim());
        }
        return statements;
    }
}
