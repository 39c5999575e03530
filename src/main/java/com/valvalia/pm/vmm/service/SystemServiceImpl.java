/*
 * Adds and removes system variables by calling two stored procedures through the connection
 * inherited from ServiceImpl. Any SQLException is wrapped in a SystemValueException, and the add
 * path also reports the value being processed when it failed.
 */
package com.valvalia.pm.vmm.service;

import com.valvalia.pm.vmm.service.spi.system.SystemService;
import com.valvalia.pm.vmm.service.spi.system.exception.SystemValueException;
import com.valvalia.pm.vmm.service.spi.system.model.SystemValueData;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class SystemServiceImpl extends ServiceImpl implements SystemService {

	private static final String ADD_SYSTEM_VARIABLE = "begin pkg_tpdeploy.insert_system_variable(?, ?); end;";
	private static final String REMOVE_SYSTEM_VARIABLE = "begin pkg_tpdeploy.delete_system_variable(?); end;";
	
	/**
	 * One prepared call is reused for all values, with both parameters rebound and the call
	 * executed once per element. A failure partway through therefore comes after the earlier
	 * elements have already been executed.
	 */
	public void addSystemValue(SystemValueData[] systemValues) throws SystemValueException {
		 
		
		CallableStatement stmt = null;
		// Declared outside the loop so the catch can tell which element was being processed.
		int i = 0;
		
		try {
			stmt = conn.prepareCall(ADD_SYSTEM_VARIABLE);
			for (i = 0; i < systemValues.length; i++) {
				SystemValueData data = systemValues[i];
				setParameter(stmt, 1, "variable_name", data.getName());
				setParameter(stmt, 2, "variable_value", data.getValue());
				executeStatement(stmt);
			}
			
			// The statement is closed here and again in finally; any error from the second close
			// is swallowed.
			stmt.close();
		}
		catch (SQLException ex) {
			// With three values and a failure on the second, i is 1 and systemValues[1] is
			// attached. A failure in the close after the loop leaves i at 3, so null is attached.
			throw new SystemValueException(ex, i < systemValues.length ? systemValues[i] : null);
		}
		finally{
			
			    if(stmt != null) {
			    	try {
			    		stmt.close();
			    	}
			    	catch (SQLException e) {
			    	}
			    }
		}
	}

	/**
	 * Runs the delete procedure once for the given name, and WmSqlUtil closes the statement
	 * whatever the outcome.
	 */
	public void removeSystemValue(String valueName) throws SystemValueException {
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall(REMOVE_SYSTEM_VARIABLE);
			setParameter(stmt, 1, "variable_name", valueName);
			executeStatement(stmt);
			stmt.close();
		}
		catch (SQLException ex) {
			throw new SystemValueException(ex);
		}
		
		finally{
			WmSqlUtil.close(stmt);
		}
		
		
	}

}
