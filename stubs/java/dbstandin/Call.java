/*
 * Part of the Oracle database stand-in: one call of a PL/SQL package procedure, as the
 * connection wrapper hands it to the Java class that implements the package
 * (dbstandin.<CamelCasedPackage>, one static method per procedure, named as the procedure,
 * taking this Call). Parameters are numbered as the JDBC statement numbers them: for a
 * function call ({? = call pkg.f(?, ...)}) parameter 1 is the result and the arguments
 * start at 2.
 */
package dbstandin;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class Call {
    /** The caller's connection: what a procedure does is part of the caller's transaction. */
    public final Connection conn;
    private final Map<Integer, Object> in;
    private final Map<Integer, Object> out = new HashMap<Integer, Object>();

    public Call(Connection conn, Map<Integer, Object> in) {
        this.conn = conn;
        this.in = in;
    }

    public Object get(int index) {
        return in.get(index);
    }

    public String getString(int index) {
        Object value = in.get(index);
        return value == null ? null : value.toString();
    }

    public Integer getInt(int index) {
        Long value = getLong(index);
        return value == null ? null : Integer.valueOf(value.intValue());
    }

    public Long getLong(int index) {
        Object value = in.get(index);
        if (value == null || "".equals(value)) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    /** Sets OUT parameter (or function result) index: an Integer, a String or a ResultSet. */
    public void setOut(int index, Object value) {
        out.put(index, value);
    }

    public Object getOut(int index) {
        return out.get(index);
    }
}
