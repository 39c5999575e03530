/*
 * Builds and runs Oracle CREATE OR REPLACE VIEW statements that expose a PM table under its
 * upper-cased name plus "_V". addView reads the table's columns through a stored procedure on the
 * DML connection (getColumnSet), sorts them by field id and passes them to createView, which
 * assembles the DDL and executes it on the DDL connection. addSummaryView skips the lookup and
 * uses columns supplied by the caller. In each select list the primary key comes first, then the
 * secondary keys, then a fixed set of standard columns for the table type, then the data columns.
 * SQL failures are logged and rethrown as DBServiceException.
 */
package com.valvalia.vmm.dbservice;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.service.dictionary.AbstractBusyHourTable;
import com.valvalia.pm.vmm.service.dictionary.EntityBusyHourTable;
import com.valvalia.pm.vmm.service.dictionary.PMTable;
import com.valvalia.pm.vmm.service.dictionary.SummaryTable;
import com.valvalia.pm.vmm.service.dictionary.TableType;
import com.valvalia.pm.vmm.service.dictionary.TrafficBusyHourTable;
import com.valvalia.pm.vmm.service.dictionary.TrafficTable;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SecondaryTableKeyData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.vmm.dbservice.exception.DBServiceException;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.jdbc.driver.OracleTypes;

public class DBViewService{

    /**
     * DDL runs on ddlConnection and the column lookup on dmlConnection; this class neither opens
     * nor closes either one.
     */
    private Connection ddlConnection = null;
    private Connection dmlConnection = null;

    /**
     * When false, createView selects "*" and ignores the fetched column list; when true, each
     * column is written as its uuid expression followed by its column name as alias.
     */
    private boolean useFieldIdsForColumns;
    private static CTLogger ctlogger = LoggingManager
	   .getLogger(DBViewService.class);

    /**
     * Appended after the primary and secondary keys of raw tables, joined as "instance_id,
     * tstamp".
     */
    String STANDARD_TRAFFIC_COLUMNS[] = new String[] {"instance_id", "tstamp"};
    
    String STANDARD_SUMMARY_COLUMNS[] = new String[] {"summary_id",
	    "instance_id", "tstamp"};
    
    /**
     * The second entry is a column followed by an alias, so busy hour views select tstamp under
     * the name busy_hour.
     */
    String STANDARD_SBH_COLUMNS[] = new String[] {"instance_id",
            "tstamp busy_hour"};

    /**
     * JDBC escape syntax: parameter 1 takes the table name and parameter 2 returns a cursor whose
     * rows give column name, uuid and field id.
     */
    static private String GET_FIELDS_SP = "{ call vmm_tp_inventory_pkg.get_table_columns(?, ?)}";
    private static String VIEW_SUFFIX = "_V";
    
    /**
     * 
     * @param ddlConnection
     *            The connection needed to execute DDL command.
     * @param dmlConnection
     *            The connection used to read the table columns.
     * @param useFieldIdsForColumns
     *            Whether view columns are aliased from the field ids.
     */
    public DBViewService(Connection ddlConnection,
	    Connection dmlConnection, boolean useFieldIdsForColumns){
	this.ddlConnection = ddlConnection;
	this.dmlConnection = dmlConnection;
	this.useFieldIdsForColumns = useFieldIdsForColumns;
    }

  
    public void addView(PMTable pmTable, TPModuleInfo tpModuleInfo)
	    throws DBServiceException{
	addView(pmTable);
    }
    
    /**
     * Always aliases columns, whatever useFieldIdsForColumns says, and keeps the columns'
     * iteration order with no duplicate check. Each DBViewColumn is written as "viewColumnName
     * viewAliasName".
     */
    public void addSummaryView(SummaryTable table, Collection columns) throws DBServiceException{
        String tableName = table.getName().toUpperCase();
        String viewName = tableName + VIEW_SUFFIX;
        StringBuffer ddlBuffer = new StringBuffer(200);
        ddlBuffer.append("CREATE OR REPLACE VIEW ");
        ddlBuffer.append(viewName);

        ddlBuffer.append("\n AS SELECT ");
        ddlBuffer.append(table.getPrimaryKey()).append(",");
        List secondaryListSummary = table.getSecondaryList();
        Iterator iter = secondaryListSummary.listIterator();
        SecondaryTableKeyData secondaryKey = new SecondaryTableKeyData();
        String secondaryKeyName;
        while (iter.hasNext()) {
            secondaryKey = (SecondaryTableKeyData) iter.next();
            secondaryKeyName = secondaryKey.getSecondaryKeyName();
            ddlBuffer.append(secondaryKeyName).append(",");
        }
        // Example: primary key pk and one secondary key s1 give "SELECT pk,s1,summary_id,
        // instance_id, tstamp," before the first data column.
        String standardColumns = getCommaSeparatedList(STANDARD_SUMMARY_COLUMNS);
        
        ddlBuffer.append(standardColumns);
        ddlBuffer.append(",\n");

        int added = 0;

        Iterator columnsIterator = columns.iterator();
        DBViewColumn viewColumn = null;
        while (columnsIterator.hasNext()) {
            viewColumn = (DBViewColumn) columnsIterator.next();
            
            ddlBuffer.append(viewColumn.getViewColumnName());
            ddlBuffer.append(" ");
            ddlBuffer.append(viewColumn.getViewAliasName());
            // The separator goes only between columns, so the last column is followed directly by
            // FROM.
            if (columnsIterator.hasNext()) {
                ddlBuffer.append(", ");
            }
            // Counts written columns and breaks the line after every fifth one, so the generated
            // DDL stays readable in debug logs.
            if ((added + 1) % 5 == 0) {
                ddlBuffer.append("\n");
            }
            added++;
        }

        ddlBuffer.append("\nFROM ").append(tableName);

        Statement s = null;
        // The statement is closed in finally whether execute succeeds or throws.
        try{
            s = ddlConnection.createStatement();
            s.execute(ddlBuffer.toString());
        }catch (SQLException ex){
            ctlogger.debug4("addView SQLException while trying to create view "
                    + viewName + ", sql=" + ddlBuffer + ". Reason: "
                    + ex.getErrorCode());
            ctlogger.error(ex);
            throw new DBServiceException(ex);
        }finally{
            WmSqlUtil.closeStatement(s);
        }
        if (ctlogger.isDebug4On()){
            ctlogger.debug4("created view: " + viewName);
        }  
    }
    

    /**
     * Rejects null. Entity busy hour tables return without a view. Traffic busy hour tables read
     * their columns from the underlying traffic table, and all other tables read their own.
     */
    public void addView(PMTable table) throws DBServiceException{
	if (table == null){
	    throw new DBServiceException(getClass()
		    + "#addView: the specified table value cannot be null");
	}
	String tableName = table.getName().toUpperCase();
	TableType tableType = table.getTableType();
	if (ctlogger.isDebug1On()){
	    ctlogger.debug1("addView: adding view for table=" + tableName + " table type " + tableType);
	}
	ArrayList sortedList = null;
	if ( AbstractBusyHourTable.isBusyHourTable(tableType)){
	    if (ctlogger.isDebug1On()){
		ctlogger.debug1("Table is a busy hour table");
	    }
	    if (table instanceof EntityBusyHourTable){
		// no view is created for entity busy hour tables
		return;
	    }
	    TrafficBusyHourTable trafficBusyHourTable = (TrafficBusyHourTable) table;
	    // Only the column lookup uses the traffic table; the view name and FROM clause still use
	    // the busy hour table's own name.
	    sortedList = getColumnSet(trafficBusyHourTable.getTrafficTable().getName().toUpperCase());
	}else{
	    if (ctlogger.isDebug1On()){
		ctlogger.debug1("Table is not a busy hour table");
	    }
	    sortedList = getColumnSet(tableName);
	}
	
	if (sortedList == null ){
        if (ctlogger.isDebug4On()){
            ctlogger.debug4(getClass() + "#addView: could not create view for table: " + tableName + " because not columns were found ! ");
        }
        return;
	}
	
	createView(tableName, table, table.getTableType(), sortedList);
    }
    
    /**
     * Throws DBServiceException if executing the DDL fails.
     */
    private void createView(String tableName, PMTable table, TableType tableType, ArrayList columnList) throws DBServiceException{
	
	ctlogger.debug1("createTrafficView() " + tableName + " type " + tableType);
	String viewName = tableName + VIEW_SUFFIX;
	StringBuffer ddlBuffer = new StringBuffer("CREATE OR REPLACE VIEW ");
	ddlBuffer.append(viewName);

	ddlBuffer.append("\n" + " AS SELECT ");
	// With the flag off, only the FROM clause follows, e.g. "CREATE OR REPLACE VIEW T_V AS SELECT
	// * FROM T".
	if (false == useFieldIdsForColumns){
	    ddlBuffer.append("* "); // add all columns
	}else{
	    // The secondary key string ends in a comma, so the standard traffic columns can be
	    // appended directly, e.g. "pk,s1,instance_id, tstamp".
	    if (tableType == TableType.RAW) {
            TrafficTable trafficTable = (TrafficTable) table;
            ddlBuffer.append(trafficTable.getPrimaryKey() + ",");
            String secondaryKeys = getSecondaryKeyString(trafficTable); 
            ddlBuffer.append(secondaryKeys);

            String standardColumns = getCommaSeparatedList(STANDARD_TRAFFIC_COLUMNS);
            ddlBuffer.append(standardColumns);
           }
	    else if (TableType.SUMMARY_DAILY.equals(tableType)
		   || TableType.SUMMARY_MONTHLY.equals(tableType) 
		   || TableType.SUMMARY_WEEKLY.equals(tableType)) {
               // Same key layout as addSummaryView: primary key, each secondary key with a
               // trailing comma, then summary_id, instance_id, tstamp.
               SummaryTable summaryTable = (SummaryTable) table;
               ddlBuffer.append(summaryTable.getPrimaryKey() + ",");
               List secondaryListSummary = summaryTable
                       .getSecondaryList();
               Iterator iter = secondaryListSummary.listIterator();
               SecondaryTableKeyData secondaryKey = new SecondaryTableKeyData();
               String secondaryKeyName;
               while (iter.hasNext()) {
                   secondaryKey = (SecondaryTableKeyData) iter.next();
                   secondaryKeyName = secondaryKey.getSecondaryKeyName();
                   ddlBuffer.append(secondaryKeyName + ",");
               }
               String standardColumns = getCommaSeparatedList(STANDARD_SUMMARY_COLUMNS);
               ddlBuffer.append(standardColumns);
           }else if( AbstractBusyHourTable.isBusyHourTable(tableType)){
               // Busy hour views carry no secondary keys; the result is "pk, instance_id, tstamp
               // busy_hour".
               ddlBuffer.append(table.getPrimaryKey()).append(", ");
               String standardColumns = getCommaSeparatedList(STANDARD_SBH_COLUMNS);
               ddlBuffer.append(standardColumns);
           }
	    // Separates the key block from the data columns and is written only when there are data
	    // columns to follow.
	    if (columnList.size() >0){
            ddlBuffer.append(",");
	    }
	    ddlBuffer.append("\n");
	    
	    // Duplicates are detected by column name only, so a column name is added to the view just once.
	    ArrayList alreadyAddedColumns = new ArrayList();
	    
	    // Needed because skipped duplicates mean list index 0 is not always the first column
	    // written, so the separator cannot be keyed off i.
	    boolean firstColumnAdded = false;
	    for (int i = 0; i < columnList.size(); i++){
		
		ViewColumn viewColumn = (ViewColumn) columnList.get(i);
		
		//verify if it has been added before
		if (alreadyAddedColumns.contains(viewColumn.columnName)){
		    //skip it
		    if (ctlogger.isDebug4On()){
			ctlogger.debug4("column name=" + viewColumn.columnName + ", index=" + i + " was already added to view:" + viewName +", skipping to next...");
		    }
		    continue;
		}
		if (firstColumnAdded){
			    ddlBuffer.append(", ");
	    }
			
	    
	    // The uuid is the selected expression and the column name its alias; if the procedure
	    // returned no uuid, getColumnSet used the column name, giving "NAME NAME".
	    ddlBuffer.append(viewColumn.uuid)
		.append(" ")
		.append( viewColumn.columnName);
	    
	    firstColumnAdded = true;
	    
	    // Based on the list index, skipped duplicates included, so a break can come after fewer
	    // than five written columns.
	    if ((i +1) % 5 == 0){
		ddlBuffer.append("\n");
	    }
	    //add this field to the list of already added fields.
	    alreadyAddedColumns.add( viewColumn.columnName);
	    
	    
	    }
	}
	ddlBuffer.append("\nFROM " + tableName);

	if (ctlogger.isDebug4On()){
	    ctlogger.debug4("View SQL [" + ddlBuffer.toString() + "]");
	}

	Statement s = null;
	try{
	    s = ddlConnection.createStatement();
	    s.execute(ddlBuffer.toString());
	}catch (SQLException ex){
	    ctlogger.debug1("addView SQLException while trying to create view "
		    + viewName + " ORA error " + ex.getErrorCode());
	    ctlogger.error(ex);
	    throw new DBServiceException(ex);
	}finally{
	    WmSqlUtil.closeStatement(s);
	}
	if (ctlogger.isDebug4On()){
	    ctlogger.debug4("created view: " + viewName);
	}
    }
    

    /**
     * Returns a comma separated list of columns.
     */
    private String getCommaSeparatedList(String[] columns){
	// Example: {"a", "b"} gives "a, b"; an empty array gives "".
	StringBuffer columnsStr = new StringBuffer();
	for (int i = 0; i < columns.length; i++){
	    columnsStr.append(columns[i]);
	    if (i + 1 < columns.length){
		columnsStr.append(", ");
	    }
	}
	return columnsStr.toString();
    }
    
    /**
     * Return secondary keys string based on  traffic table.
     */
    private String getSecondaryKeyString(TrafficTable trafficTable){
        // Every name gets a trailing comma, so "s1,s2," is returned for two keys and "" for none;
        // callers rely on that trailing comma.
        StringBuffer ret = new StringBuffer();
        String secondaryKeyName;
        List secondaryList = trafficTable.getSecondaryList();
        Iterator iter = secondaryList.listIterator();
        SecondaryTableKeyData secondaryKey;
        while (iter.hasNext()) {
            secondaryKey = (SecondaryTableKeyData) iter.next();
            secondaryKeyName = secondaryKey.getSecondaryKeyName();
            ret.append(secondaryKeyName + ",");
        }
   
        return ret.toString();
        
    }

    /**
     * Reads the columns of the given table from the database and returns them
     * sorted by field id.
     * 
     * @param tableName
     *            the table to read the columns for
     * @throws DBServiceException
     *             if the columns cannot be read or none are found
     */
    private ArrayList getColumnSet(String tableName) throws DBServiceException{
	// Returns the table's columns as ViewColumn objects sorted by field id, or throws
	// DBServiceException on an SQL error or an empty result.
	ArrayList columnList = new ArrayList();
	CallableStatement statement = null;
	ResultSet rs = null;
	try{
	    statement = dmlConnection.prepareCall(GET_FIELDS_SP);
	    // The name is passed in upper case by addView, so the procedure is queried with the same
	    // spelling used for the view name.
	    statement.setString(1, tableName);
	    // -10 is the Oracle cursor type
	    statement.registerOutParameter(2, OracleTypes.CURSOR);
	    statement.execute();
	    // The out parameter holds the cursor, which the driver returns as a ResultSet.
	    rs = (ResultSet) statement.getObject(2);

	    while (rs.next()){
		String columnName = rs.getString(1);
		String tpUUID = rs.getString(2);
		// A column without a uuid falls back to its own name, so createView still writes a valid
		// "expression alias" pair.
		if (tpUUID == null){
		    tpUUID = columnName;
		}
		// getInt yields 0 for a SQL NULL field id, so such columns sort with field id 0.
		int tpFieldId = rs.getInt(3);
		ViewColumn viewColumn = new ViewColumn(columnName, tpUUID,
			tpFieldId);
		columnList.add(viewColumn);
	    }
	}catch (SQLException ex){
	    ctlogger
		    .debug1("getColumnSet() SQLException while trying to retrieve columns for table "
			    + tableName + " ORA error " + ex.getErrorCode());
	    ctlogger.error(ex);
	    throw new DBServiceException(ex);
	}finally{
	    // Closes both the cursor and the statement, on success and on failure.
	    WmSqlUtil.close(rs, statement);
	}
	// An empty result is treated as an error here, so callers never get an empty list.
	if (columnList.size() == 0){
	    throw new DBServiceException(getClass()
		    + "#addView: no columns found for table " + tableName
		    + ". Cannot create view...");
	}
	// Uses ViewColumn.compareTo for ascending field id; Collections.sort is stable, so equal field
	// ids keep cursor order.
	Collections.sort(columnList);
	return columnList;

    }


    /**
     * A column used when building the view DDL; columns are ordered by field id.
     */
    private class ViewColumn
	    implements Comparable{
	/**
	 * Used by createView both as the view alias and as the key for duplicate detection.
	 */
	private String columnName;
	/**
	 * Written before the alias as the selected expression.
	 */
	private String uuid;
	/**
	 * Only used to order the columns.
	 */
	private int fieldId;

	public ViewColumn(String columnName, String tpUUID, int fieldId){
	    this.columnName = columnName;
	    this.uuid = tpUUID;
	    this.fieldId = fieldId;
	}

	/**
	 * Negative means this column sorts first; example: field ids 3 and 7 give -4, so 3 precedes 7.
	 */
	public int compareTo(Object o){
	    ViewColumn that = (ViewColumn) o;
	    return this.fieldId - that.fieldId;
	}

	public String toString(){
	    return "name=" + columnName + ", uuid=" + uuid + ", fieldId="
		    + fieldId;
	}

    }
}
