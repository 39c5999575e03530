/*
 * Part of the Oracle database stand-in: the CallableStatement (a java.lang.reflect.Proxy) that
 * runs a PL/SQL package call - "begin pkg.proc(?, ...); end;", "{ call pkg.proc(?, ...) }",
 * "{? = call pkg.f(?, ...)}" or "{call pkg.proc}" - as the Java method
 * dbstandin.<CamelCasedPackage>.<proc>(Call). IN parameters are collected by index, OUT
 * parameters (and a function's result, parameter 1) are what the method sets on its Call.
 */
package dbstandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PackageCall implements InvocationHandler {

    private static final Pattern BLOCK = Pattern.compile(
        "(?is)\\s*begin\\s+()([\\w$#]+)\\.([\\w$#]+)\\s*(?:\\((.*)\\))?\\s*;\\s*end\\s*;?\\s*");
    private static final Pattern ESCAPE = Pattern.compile(
        "(?is)\\s*\\{\\s*(\\?\\s*=\\s*)?call\\s+([\\w$#]+)\\.([\\w$#]+)\\s*(?:\\((.*)\\))?\\s*\\}\\s*");
    private static final Pattern ARGUMENT = Pattern.compile("\\s*\\?\\s*");

    private final StandinConnection connection;
    private final String sql;
    private final String pkg;
    private final String procedure;
    private final int parameterCount;
    private final Map<Integer, Object> in = new HashMap<Integer, Object>();
    private final List<Map<Integer, Object>> batch = new ArrayList<Map<Integer, Object>>();
    private Call last;

    private PackageCall(StandinConnection connection, String sql, Matcher m) {
        this.connection = connection;
        this.sql = sql;
        this.pkg = m.group(2);
        this.procedure = m.group(3);
        int arguments = m.group(4) == null || m.group(4).trim().length() == 0 ? 0 : m.group(4).split(",", -1).length;
        this.parameterCount = (m.group(1) == null || m.group(1).length() == 0 ? 0 : 1) + arguments;
    }

    private static Matcher match(String sql) {
        Matcher m = BLOCK.matcher(sql);
        if (!m.matches()) {
            m = ESCAPE.matcher(sql);
            if (!m.matches()) {
                return null;
            }
        }
        if (m.group(4) != null && m.group(4).trim().length() > 0) {
            for (String argument : m.group(4).split(",", -1)) {
                if (!ARGUMENT.matcher(argument).matches()) {
                    return null;
                }
            }
        }
        return m;
    }

    static boolean isPackageCall(String sql) {
        return sql != null && match(sql) != null;
    }

    static Object create(StandinConnection connection, String sql) {
        return Proxy.newProxyInstance(PackageCall.class.getClassLoader(), new Class[] { CallableStatement.class },
            new PackageCall(connection, sql, match(sql)));
    }

    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int count = args == null ? 0 : args.length;
        if (name.equals("equals")) {
            return Boolean.valueOf(self == args[0]);
        }
        if (name.equals("hashCode")) {
            return Integer.valueOf(System.identityHashCode(self));
        }
        if (name.equals("toString")) {
            return sql;
        }
        // Only the last execution's cursors are closed, and the proxy stays usable afterwards,
        // whereas JDBC makes calls on a closed statement throw SQLException.
        if (name.equals("close")) {
            closeCursors();
            return null;
        }
        if (name.startsWith("set") && count >= 2 && args[0] instanceof Integer) {
            in.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
            return null;
        }
        // The SQL type given is ignored and nothing is recorded, so an index that was never
        // registered still reads back whatever the procedure set, where a JDBC driver would reject
        // reading it.
        if (name.equals("registerOutParameter")) {
            return null;
        }
        if (name.equals("addBatch") && count == 0) {
            batch.add(new HashMap<Integer, Object>(in));
            return null;
        }
        // A failing entry throws its own SQLException rather than the BatchUpdateException with
        // update counts that JDBC specifies, and the entries still queued are dropped by the
        // finally block.
        if (name.equals("executeBatch")) {
            int[] counts = new int[batch.size()];
            try {
                for (int i = 0; i < counts.length; i++) {
                    run(batch.get(i));
                    counts[i] = Statement.SUCCESS_NO_INFO;
                }
            } finally {
                batch.clear();
            }
            return counts;
        }
        if (name.equals("execute") && count == 0) {
            run(in);
            return Boolean.FALSE;
        }
        if (name.startsWith("get") && count == 1 && args[0] instanceof Integer) {
            return out(name, ((Integer) args[0]).intValue());
        }
        throw new SQLFeatureNotSupportedException("CallableStatement." + name + " is not supported for: " + sql);
    }

    /** OUT parameter (or function result) index, as the named getter gives it. */
    private Object out(String getter, int index) throws SQLException {
        if (last == null) {
            throw new SQLException("Statement not executed: " + sql);
        }
        Object value = last.getOut(index);
        if (getter.equals("getObject")) {
            return value;
        }
        if (getter.equals("getString")) {
            return value == null ? null : value.toString();
        }
        // An OUT value that is not a Number, such as a String, fails here with ClassCastException
        // instead of being converted as JDBC's getInt would.
        if (getter.equals("getInt")) {
            return Integer.valueOf(value == null ? 0 : ((Number) value).intValue());
        }
        throw new SQLFeatureNotSupportedException("CallableStatement." + getter + " is not supported for: " + sql);
    }

    /** Calls the procedure with these IN parameters. */
    private void run(Map<Integer, Object> parameters) throws SQLException {
        Method method = procedureMethod();
        Call call = new Call(connection.proxy, new HashMap<Integer, Object>(parameters));
        try {
            method.invoke(null, call);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException) {
                throw (SQLException) cause;
            }
            throw new SQLException("ORA-06512: at " + qualifiedName() + ": " + cause, "65000", 6512, cause);
        } catch (IllegalAccessException e) {
            throw new SQLException(qualifiedName() + " cannot be called", e);
        }
        last = call;
    }

    /** dbstandin.VmmTpInventoryPkg for vmm_tp_inventory_pkg; its public static method proc(Call). */
    private Method procedureMethod() throws SQLException {
        StringBuilder className = new StringBuilder("dbstandin.");
        for (String part : pkg.toLowerCase().split("_")) {
            if (part.length() > 0) {
                className.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        try {
            Class<?> type = Class.forName(className.toString());
            for (Method method : type.getMethods()) {
                if (method.getName().equalsIgnoreCase(procedure) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == Call.class) {
                    return method;
                }
            }
        } catch (ClassNotFoundException e) {
            // reported below like a missing procedure
        }
        throw new SQLException("ORA-06550: PLS-00201: identifier '" + qualifiedName() + "' must be declared",
            "65000", 6550);
    }

    private String qualifiedName() {
        return (pkg + "." + procedure).toUpperCase();
    }

    /** The cursors of the last execution close with the statement. */
    private void closeCursors() throws SQLException {
        if (last == null) {
            return;
        }
        for (int i = 1; i <= parameterCount; i++) {
            if (last.getOut(i) instanceof ResultSet) {
                ((ResultSet) last.getOut(i)).close();
            }
        }
    }
}
