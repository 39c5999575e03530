/*
 * Part of the Oracle database stand-in: the wrapper (a java.lang.reflect.Proxy) around every H2
 * connection handed out, and around its statements and metadata. It adapts Oracle-only SQL
 * (SqlAdapter), dispatches PL/SQL package calls to Java (PackageCall), keeps CREATE OR REPLACE
 * TRIGGER statements as text, drops a table that views read the way Oracle does (the views stay,
 * invalid, and become valid again when the table is created anew), and reports H2's
 * "index already exists" error under Oracle's code 1408.
 */
package dbstandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.ErrorCode;

final class StandinConnection implements InvocationHandler {

    private static final String NAME = "(\"[^\"]+\"|[\\w$#.]+)";
    private static final Pattern TRIGGER = Pattern.compile(
        "(?is)\\s*create\\s+(?:or\\s+replace\\s+)?trigger\\s+" + NAME + ".*?\\bon\\s+" + NAME + ".*");
    private static final Pattern DROP_TABLE = Pattern.compile(
        "(?is)\\s*drop\\s+table\\s+" + NAME + "(\\s+cascade\\s+constraints)?(\\s+purge)?\\s*;?\\s*");
    private static final Pattern CREATE_TABLE = Pattern.compile("(?is)\\s*create\\s+table\\s+" + NAME + ".*");
    private static final Pattern RENAME_TABLE = Pattern.compile(
        "(?is)\\s*alter\\s+table\\s+" + NAME + "\\s+rename\\s+to\\s+" + NAME + "\\s*;?\\s*");

    private static final int ORA_ALREADY_INDEXED = 1408;

    final Connection raw;
    Connection proxy;

    private StandinConnection(Connection raw) {
        this.raw = raw;
    }

    static Connection wrap(Connection raw) {
        StandinConnection handler = new StandinConnection(raw);
        handler.proxy = (Connection) Proxy.newProxyInstance(StandinConnection.class.getClassLoader(),
            new Class[] { Connection.class }, handler);
        return handler.proxy;
    }

    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("createStatement")) {
            return statement((Statement) call(raw, method, args), Statement.class, null);
        }
        if (name.equals("prepareStatement") || name.equals("prepareCall")) {
            String sql = (String) args[0];
            Class<?> type = name.equals("prepareCall") ? CallableStatement.class : PreparedStatement.class;
            if (PackageCall.isPackageCall(sql)) {
                return PackageCall.create(this, sql);
            }
            Object[] adapted = args.clone();
            adapted[0] = SqlAdapter.adapt(sql);
            return statement((Statement) call(raw, method, adapted), type, sql);
        }
        if (name.equals("getMetaData")) {
            final DatabaseMetaData metaData = (DatabaseMetaData) call(raw, method, args);
            return Proxy.newProxyInstance(StandinConnection.class.getClassLoader(),
                new Class[] { DatabaseMetaData.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        return m.getName().equals("getConnection") ? proxy : call(metaData, m, a);
                    }
                });
        }
        if (name.equals("equals")) {
            return Boolean.valueOf(self == args[0]);
        }
        if (name.equals("hashCode")) {
            return Integer.valueOf(System.identityHashCode(self));
        }
        if (name.equals("toString")) {
            return "Oracle stand-in connection to " + raw;
        }
        return call(raw, method, args);
    }

    /** Calls the H2 object, handing on its exception in Oracle's terms. */
    static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw oracleError(e.getCause());
        }
    }

    static Throwable oracleError(Throwable t) {
        if (t instanceof SQLException && ((SQLException) t).getErrorCode() == ErrorCode.INDEX_ALREADY_EXISTS_1) {
            return new SQLException("ORA-01408: such column list already indexed (" + t.getMessage() + ")",
                "72000", ORA_ALREADY_INDEXED, t);
        }
        return t;
    }

    private Object statement(Statement target, Class<?> type, String sql) {
        return Proxy.newProxyInstance(StandinConnection.class.getClassLoader(), new Class[] { type },
            new StatementHandler(target, sql));
    }

    /**
     * Runs the statements H2 cannot take as they are: triggers and DROP TABLE. False for any
     * other statement.
     */
    private boolean runSpecial(String sql) throws SQLException {
        Matcher trigger = TRIGGER.matcher(sql);
        if (trigger.matches()) {
            // The trigger is only stored as text and never fires, whereas Oracle compiles it and
            // runs it on the table's DML.
            storeTrigger(name(trigger.group(1)), name(trigger.group(2)), sql);
            return true;
        }
        Matcher drop = DROP_TABLE.matcher(sql);
        if (drop.matches()) {
            // CASCADE CONSTRAINTS and PURGE are matched but ignored, whereas in Oracle they drop
            // the referencing constraints and bypass the recycle bin.
            dropTable(drop.group(1));
            return true;
        }
        return false;
    }

    private void storeTrigger(String trigger, String table, String ddl) throws SQLException {
        PkgSupport.update(raw, "DELETE FROM standin_trigger WHERE trigger_name = ?", trigger);
        PkgSupport.update(raw, "INSERT INTO standin_trigger (trigger_name, table_name, ddl) VALUES (?, ?, ?)",
            trigger, table, ddl);
        // DDL ends the transaction in Oracle.
        if (!raw.getAutoCommit()) {
            raw.commit();
        }
    }

    /**
     * Oracle drops a table that views read and leaves the views, invalid; H2 refuses. Here the
     * table goes with its views and the views come back as FORCE views over the missing table.
     */
    private void dropTable(String table) throws SQLException {
        Statement st = raw.createStatement();
        try {
            try {
                st.execute("DROP TABLE " + table);
            } catch (SQLException e) {
                if (e.getErrorCode() != ErrorCode.CANNOT_DROP_2) {
                    throw e;
                }
                Map<String, String> before = views();
                st.execute("DROP TABLE " + table + " CASCADE");
                Map<String, String> after = views();
                for (Map.Entry<String, String> view : before.entrySet()) {
                    if (!after.containsKey(view.getKey())) {
                        st.execute("CREATE FORCE VIEW \"" + view.getKey() + "\" AS " + view.getValue());
                    }
                }
            }
        } finally {
            st.close();
        }
        PkgSupport.update(raw, "DELETE FROM standin_trigger WHERE table_name = ?", name(table));
    }

    /** After a table is created or renamed: the views that read that name are compiled again. */
    private void afterStatement(String sql) {
        Matcher created = CREATE_TABLE.matcher(sql);
        Matcher renamed = RENAME_TABLE.matcher(sql);
        String table = created.matches() ? created.group(1) : renamed.matches() ? renamed.group(2) : null;
        if (table == null) {
            return;
        }
        try {
            List<String> stale = new ArrayList<String>();
            PreparedStatement ps = raw.prepareStatement("SELECT table_name FROM information_schema.views "
                + "WHERE table_schema = SCHEMA() AND (status = 'INVALID' OR view_definition LIKE ?)");
            try {
                ps.setString(1, "%\"" + name(table) + "\"%");
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    stale.add(rs.getString(1));
                }
            } finally {
                ps.close();
            }
            Statement st = raw.createStatement();
            try {
                for (String view : stale) {
                    try {
                        st.execute("ALTER VIEW \"" + view + "\" RECOMPILE");
                    } catch (SQLException e) {
                        // still invalid, as in Oracle until what it reads exists
                    }
                }
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            // the statement itself succeeded; its views are compiled when next replaced
        }
    }

    private Map<String, String> views() throws SQLException {
        Map<String, String> views = new LinkedHashMap<String, String>();
        Statement st = raw.createStatement();
        try {
            ResultSet rs = st.executeQuery("SELECT table_name, view_definition FROM information_schema.views "
                + "WHERE table_schema = SCHEMA() ORDER BY table_name");
            while (rs.next()) {
                views.put(rs.getString(1), rs.getString(2));
            }
        } finally {
            st.close();
        }
        return views;
    }

    /** An identifier as the dictionary holds it: unquoted names in upper case, no schema. */
    private static String name(String identifier) {
        if (identifier.startsWith("\"")) {
            return identifier.substring(1, identifier.length() - 1);
        }
        return identifier.substring(identifier.lastIndexOf('.') + 1).toUpperCase();
    }

    /**
     * A Statement, PreparedStatement or CallableStatement of the wrapped connection. SQL passed to
     * it is adapted; a trigger or DROP TABLE passed to execute runs as runSpecial does it.
     */
    private final class StatementHandler implements InvocationHandler {
        private final Statement target;
        private final String sql;

        StatementHandler(Statement target, String sql) {
            this.target = target;
            this.sql = sql;
        }

        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("getConnection")) {
                return proxy;
            }
            if (name.equals("equals")) {
                return Boolean.valueOf(self == args[0]);
            }
            if (name.equals("hashCode")) {
                return Integer.valueOf(System.identityHashCode(self));
            }
            // addBatch does not start with "execute", so batched SQL reaches H2 unadapted, and a
            // trigger or DROP TABLE in a batch is not handled as it is in execute.
            boolean execute = name.startsWith("execute") && !name.equals("executeBatch");
            String text = sql;
            if (execute && args != null && args.length > 0 && args[0] instanceof String) {
                text = (String) args[0];
                if (runSpecial(text)) {
                    return result(method.getReturnType(), text);
                }
                args = args.clone();
                args[0] = SqlAdapter.adapt(text);
            }
            Object result = call(target, method, args);
            if (execute && text != null) {
                afterStatement(text);
            }
            return result;
        }

        private Object result(Class<?> type, String text) throws SQLException {
            if (type == boolean.class) {
                return Boolean.FALSE;
            }
            if (type == int.class) {
                return Integer.valueOf(0);
            }
            if (type == long.class) {
                return Long.valueOf(0);
            }
            throw new SQLException("Not a query: " + text);
        }
    }
}
