package com.valvalia.pm.vmm.test.service.techpacks.dbhelper;

import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs plain SQL statements, such as the DDL that copies tables for a comparison.
 */
public class SQLHelper {

	/**
	 * Runs one statement that returns no rows, for example
	 * <code>create table X_bak as (select * from X)</code>.
	 * 
	 * @param conn the connection to run it on
	 * @param sql the statement
	 * @throws SQLException if the statement fails
	 */
	public static void executeQuery(Connection conn, String sql) throws SQLException {
		// Any statement runs, and its results, if any, are dropped. The statement is closed even
		// when execute throws.
		Statement stmt = conn.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			WmSqlUtil.closeStatement(stmt);
		}
	}
}
