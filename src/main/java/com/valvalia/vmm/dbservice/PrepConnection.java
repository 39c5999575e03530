/*
 * Wraps a JDBC Connection so that the one-argument prepareStatement and prepareCall return a
 * dynamic proxy per distinct SQL string, reused on every later call with the same text. Each proxy
 * passes statement methods to the real statement except close, which does nothing, and
 * getConnection, which returns the wrapped connection rather than this wrapper. The overloads that
 * take extra arguments, createStatement and most other methods forward straight to the wrapped
 * connection and cache nothing. The caching methods and close are synchronized on the wrapper,
 * which serialises access to the two maps. A cached statement is shared, so bound parameters and
 * any open result set carry over between callers that use the same SQL.
 */
package com.valvalia.vmm.dbservice;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Connection wrapper that caches prepared and callable statements by their SQL text.
 * Closing a cached statement is ignored; the cache is cleared when the connection is closed.
 */
public class PrepConnection implements Connection {
    public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 6");
    }

    public java.sql.Blob createBlob() throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 6");
    }

    public java.sql.Clob createClob() throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 6");
    }

    public java.sql.NClob createNClob() throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 6");
    }

    public java.sql.SQLXML createSQLXML() throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 6");
    }

    public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 6");
    }

    public Properties getClientInfo() throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 6");
    }

    public String getClientInfo(String name) throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 6");
    }

    public boolean isValid(int timeout) throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 6");
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 6");
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 6");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 6");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 6");
    }

    public void abort(java.util.concurrent.Executor executor) throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 7");
    }

    public String getSchema() throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 7");
    }

    public void setSchema(String schema) throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 7");
    }

    public int getNetworkTimeout() throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 7");
    }

    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
        throw new RuntimeException("Not Implemented. Auto-generated method stub when porting to java 7");
    }

    /**
     * Keys are the exact SQL strings, so texts that differ only in spacing or case get separate
     * entries; values are the proxies, not the driver's statements.
     */
    private final Map callableMap = new HashMap();
    private final Map preparedMap = new HashMap();
    /**
     * The real connection: forwarded calls go to it, and every cached statement is prepared on it.
     */
    private final Connection inner;

    /**
     * Nothing is prepared up front; the maps fill as SQL strings are first requested.
     */
    public PrepConnection(Connection inner) {
        this.inner = inner;
    }

    /**
     * @see java.sql.Connection#getHoldability()
     */
    public int getHoldability()
            throws SQLException {
        return inner.getHoldability();
    }

    /**
     * @see java.sql.Connection#getTransactionIsolation()
     */
    public int getTransactionIsolation()
            throws SQLException {
        return inner.getTransactionIsolation();
    }

    /**
     * @see java.sql.Connection#clearWarnings()
     */
    public void clearWarnings()
            throws SQLException {
        inner.clearWarnings();
    }

    /**
     * @see java.sql.Connection#close()
     */
    public synchronized void close()
            throws SQLException {
        // The maps are cleared before the real connection closes, so the proxies are dropped even
        // if inner.close() throws; the underlying statements are closed only through the real
        // connection's close.
        callableMap.clear();
        preparedMap.clear();
        inner.close();
    }

    /**
     * @see java.sql.Connection#commit()
     */
    public void commit()
            throws SQLException {
        inner.commit();
    }

    /**
     * @see java.sql.Connection#rollback()
     */
    public void rollback()
            throws SQLException {
        inner.rollback();
    }

    /**
     * @see java.sql.Connection#getAutoCommit()
     */
    public boolean getAutoCommit()
            throws SQLException {
        return inner.getAutoCommit();
    }

    /**
     * @see java.sql.Connection#isClosed()
     */
    public boolean isClosed()
            throws SQLException {
        return inner.isClosed();
    }

    /**
     * @see java.sql.Connection#isReadOnly()
     */
    public boolean isReadOnly()
            throws SQLException {
        return inner.isReadOnly();
    }

    /**
     * @see java.sql.Connection#setHoldability(int)
     */
    public void setHoldability(int holdability)
            throws SQLException {
        inner.setHoldability(holdability);
    }

    /**
     * @see java.sql.Connection#setTransactionIsolation(int)
     */
    public void setTransactionIsolation(int level)
            throws SQLException {
        inner.setTransactionIsolation(level);
    }

    /**
     * @see java.sql.Connection#setAutoCommit(boolean)
     */
    public void setAutoCommit(boolean autoCommit)
            throws SQLException {
        inner.setAutoCommit(autoCommit);
    }

    /**
     * @see java.sql.Connection#setReadOnly(boolean)
     */
    public void setReadOnly(boolean readOnly)
            throws SQLException {
        inner.setReadOnly(readOnly);
    }

    /**
     * @see java.sql.Connection#getCatalog()
     */
    public String getCatalog()
            throws SQLException {
        return inner.getCatalog();
    }

    /**
     * @see java.sql.Connection#setCatalog(java.lang.String)
     */
    public void setCatalog(String catalog)
            throws SQLException {
        inner.setCatalog(catalog);
    }

    /**
     * @see java.sql.Connection#getMetaData()
     */
    public DatabaseMetaData getMetaData()
            throws SQLException {
        // Returns the wrapped connection's metadata, whose getConnection() gives the wrapped
        // connection, not this wrapper, so statements prepared through it do not use these maps.
        return inner.getMetaData();
    }

    /**
     * @see java.sql.Connection#getWarnings()
     */
    public SQLWarning getWarnings()
            throws SQLException {
        return inner.getWarnings();
    }

    /**
     * @see java.sql.Connection#setSavepoint()
     */
    public Savepoint setSavepoint()
            throws SQLException {
        // Savepoints come from the wrapped connection and are valid only there, which is the
        // connection that releaseSavepoint and rollback below receive.
        return inner.setSavepoint();

    }

    /**
     * @see java.sql.Connection#setSavepoint(java.lang.String)
     */
    public Savepoint setSavepoint(String name)
            throws SQLException {
        return inner.setSavepoint(name);
    }

    /**
     * @see java.sql.Connection#releaseSavepoint(java.sql.Savepoint)
     */
    public void releaseSavepoint(Savepoint savepoint)
            throws SQLException {
        inner.releaseSavepoint(savepoint);
    }

    /**
     * @see java.sql.Connection#rollback(java.sql.Savepoint)
     */
    public void rollback(Savepoint savepoint)
            throws SQLException {
        inner.rollback(savepoint);
    }

    /**
     * @see java.sql.Connection#createStatement()
     */
    public Statement createStatement()
            throws SQLException {
        // Plain statements are never cached; each call creates a new driver statement that the
        // caller must close.
        return inner.createStatement();
    }

    /**
     * @see java.sql.Connection#createStatement(int, int)
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return inner.createStatement(resultSetType, resultSetConcurrency);
    }

    /**
     * @see java.sql.Connection#createStatement(int, int, int)
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return inner.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * @see java.sql.Connection#getTypeMap()
     */
    public Map getTypeMap()
            throws SQLException {
        // Type map reads and writes act directly on the wrapped connection.
        return inner.getTypeMap();
    }

    /**
     * @see java.sql.Connection#setTypeMap(java.util.Map)
     */
    public void setTypeMap(Map map)
            throws SQLException {
        inner.setTypeMap(map);
    }

    /**
     * @see java.sql.Connection#nativeSQL(java.lang.String)
     */
    public String nativeSQL(String sql)
            throws SQLException {
        // Only translates the SQL; it neither prepares a statement nor touches the maps.
        return inner.nativeSQL(sql);
    }

    /**
     * @see java.sql.Connection#prepareCall(java.lang.String)
     */
    public synchronized CallableStatement prepareCall(String sql)
            throws SQLException {
        // A hit returns the same proxy every caller with this SQL has received, with whatever
        // parameters were last bound on it.
        CallableStatement res = (CallableStatement) callableMap.get(sql);
        if (res == null) {
            // On a miss the real statement is prepared once and wrapped; the proxy implements only
            // the CallableStatement interface, so a cast to a driver-specific class fails.
            CallableStatement stmt = inner.prepareCall(sql);
            res =
                    (CallableStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class[]{CallableStatement.class},
                            new CallableStatementHandler(inner, stmt));
            // From here on, close on this proxy is ignored, so the real statement stays open until
            // the wrapper is closed.
            callableMap.put(sql, res);
        }
        return res;
    }

    /**
     * @see java.sql.Connection#prepareCall(java.lang.String, int, int)
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        // Overloads with result-set options skip the map and return the driver's statement itself,
        // whose close really closes it.
        return inner.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    /**
     * @see java.sql.Connection#prepareCall(java.lang.String, int, int, int)
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                         int resultSetHoldability)
            throws SQLException {
        return inner.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * @see java.sql.Connection#prepareStatement(java.lang.String)
     */
    public synchronized PreparedStatement prepareStatement(String sql)
            throws SQLException {
        // Same lookup as prepareCall, using the prepared-statement map; a string used with both
        // methods gets a separate entry in each map.
        PreparedStatement res = (PreparedStatement) preparedMap.get(sql);
        if (res == null) {
            // Prepared only on a miss, so a statement's SQL errors appear on its first request,
            // and nothing is stored when preparing throws.
            PreparedStatement stmt = inner.prepareStatement(sql);
            res =
                    (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class[]{PreparedStatement.class},
                            new PreparedStatementHandler(inner, stmt));
            preparedMap.put(sql, res);
        }
        return res;
    }

    /**
     * @see java.sql.Connection#prepareStatement(java.lang.String, int)
     */
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
            throws SQLException {
        // Like every overload with extra arguments, this returns an uncached driver statement that
        // the caller must close.
        return inner.prepareStatement(sql, autoGeneratedKeys);
    }

    /**
     * @see java.sql.Connection#prepareStatement(java.lang.String, int, int)
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return inner.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    /**
     * @see java.sql.Connection#prepareStatement(java.lang.String, int, int, int)
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
                                              int resultSetHoldability)
            throws SQLException {
        return inner.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * @see java.sql.Connection#prepareStatement(java.lang.String, int[])
     */
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
            throws SQLException {
        return inner.prepareStatement(sql, columnIndexes);
    }

    /**
     * @see java.sql.Connection#prepareStatement(java.lang.String, java.lang.String[])
     */
    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {
        return inner.prepareStatement(sql, columnNames);
    }

    /**
     * Dispatches by method name only, so every method named close or getConnection is intercepted
     * and any other call, including isClosed, reaches the real statement.
     */
    static class PreparedStatementHandler implements InvocationHandler {
        private final PreparedStatement stmt;
        private final Connection connection;

        public PreparedStatementHandler(Connection connection, PreparedStatement stmt) {
            this.connection = connection;
            this.stmt = stmt;
        }

        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            if (method.getName().equals("getConnection")) {
                // Gives the wrapped connection rather than the PrepConnection, so code that
                // prepares again through this result bypasses the cache.
                return connection;
            } else if (method.getName().equals("close")) {
                // Ignoring close keeps the statement open for the next caller with the same SQL;
                // for example, isClosed() still returns false after close().
                return null;
            } else {
                try {
                    // args is null for methods without parameters, which Method.invoke accepts as
                    // no arguments.
                    return method.invoke(stmt, args);
                } catch (InvocationTargetException e) {
                    // the statement's own exception, e.g. an SQLException, reaches the caller
                    throw e.getTargetException();
                }
            }
        }
    }

    /**
     * Same dispatch as PreparedStatementHandler, applied to cached callable statements.
     */
    static class CallableStatementHandler implements InvocationHandler {
        private final CallableStatement stmt;
        private final Connection connection;

        public CallableStatementHandler(Connection connection, CallableStatement stmt) {
            this.connection = connection;
            this.stmt = stmt;
        }

        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            if (method.getName().equals("getConnection")) {
                return connection;
            } else if (method.getName().equals("close")) {
                // As for prepared statements, the call statement stays open and is reused by the
                // next prepareCall with the same SQL.
                return null;
            } else {
                try {
                    // Every other method runs on the real callable statement, including execute
                    // and output-parameter reads.
                    return method.invoke(stmt, args);
                } catch (InvocationTargetException e) {
                    // the statement's own exception, e.g. an SQLException, reaches the caller
                    throw e.getTargetException();
                }
            }
        }
    }
}
