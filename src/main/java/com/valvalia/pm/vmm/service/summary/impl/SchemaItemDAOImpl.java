package com.valvalia.pm.vmm.service.summary.impl;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.service.dictionary.SummaryTable;
import com.valvalia.pm.vmm.service.dictionary.TableManager;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData;
import com.valvalia.pm.vmm.service.summary.SchemaItemDAO;
import com.valvalia.pm.vmm.service.summary.SummaryDefinition;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMSummaryException;
import com.valvalia.pm.vmm.tablemapper.TableMapper;
import com.valvalia.vmm.dbservice.DBServiceManager;
import com.valvalia.vmm.dbservice.JdbcTemplate;

import java.sql.Connection;
import java.util.Collection;

/**
 * Creates and drops summary tables and their views in the database. The table manager, database
 * service manager, connection and jdbc template must all be set before use; none of them has a
 * default.
 */
public class SchemaItemDAOImpl implements SchemaItemDAO
{
    protected static CTLogger logger = LoggingManager.getLogger(SchemaItemDAOImpl.class);
    
    
    
    /**
     * Off by default, so deleteSummaryTable does nothing unless dropping is enabled explicitly.
     */
    private boolean enableSchemaDrop = false;
    /*
     * if enabled, schema tables will be dropped when deleting a summary
     * @param enable the flag indicating whether the schema will be dropped or not
     */
    public void setEnableSchemaDrop(boolean enable)
    {
        this.enableSchemaDrop = enable;
    }
    public boolean isSchemaDropEnabled()
    {
        return this.enableSchemaDrop;
    }
    
    private JdbcTemplate jdbcTemplate = null;
    
    /*
     * setter for the jdbc template instance to use to fire commands to db
     * @param jdbc the instance to use
     */
    public void setJdbcTemplate(JdbcTemplate jdbc)
    {
        this.jdbcTemplate = jdbc;
    }
        
    
    /**
     * On by default, so columns are named after field UUIDs unless this is switched off.
     */
    private boolean useUUIDsAsColumnNames = true;
    /** if enabled; then table columns will be named after the field (kpi) UUID in the dictionary
     * if disabled then columns will be named after the field short name
     * @param value the flag to set
     */
    public void setUseUUIDsAsColumnNames(boolean value)
    {
        this.useUUIDsAsColumnNames = value;
    }
    
    
    private Connection connection = null;
    /**
     * sets the connection to be used to create tables/views.
     */
    public void setConnection(Connection connection)
    {
        this.connection = connection;
    }
    
    
    private DBServiceManager dbServiceManager = null;
    /**
     * sets the db service manager instance to use for schema related work
     * @param dbServiceManager the DB service instance to use
     */    
    public void setDBServiceManager(DBServiceManager dbServiceManager)
    {
        this.dbServiceManager = dbServiceManager;
    }
    
    
    public TableManager tableManager = null;
    /**
     * the {@link TableManager} instance to use
     */    
    public void setTableManager(TableManager tableManager)
    {
        this.tableManager = tableManager;
    }
    
    /**
     * <br><br><b>Usage Notes:</b><br>
     * Returns the configuration's tablespace
     */
    private String defaultTableSpace = "traffic_large";
    public String getDefaultTableSpace()
    {
        return defaultTableSpace;
    }
    
    /**
     * <br><br><b>Usage Notes:</b><br>
     * Sets the database's tablespace.
     * @param name the tablespace name.
     */
    public void setDefaultTableSpace(String name) throws NullPointerException
    {
        // Null and empty are both reported as a NullPointerException, not as a
        // VMMSummaryException.
        if (name == null || name.length() == 0 )
            throw new NullPointerException(getClass() + "#setDefaultTableSpace: the specified tableSpace is null or empty");
        this.defaultTableSpace = name;
    }
    
    
    /**
     * creates a summary table and its view in the database.
     * @param definition the definition of the summary to create.
     * @param fields the fields to create in the database
     * @param tableMapper TableMapper object that stores the mapping for base table vs. summary table columns
     * @throws VMMSummaryException in case of any failure creating the summary table using the specified definition 
     */
    public void createSummaryTable(SummaryDefinition definition, 
                                   Collection fields,                                    
                                   TableMapper tableMapper)         throws VMMSummaryException
    {
        // The definition must also be a SummaryTableData; any other type causes a
        // ClassCastException, which is wrapped below.
        if (definition == null)
            throw new VMMSummaryException(getClass() + "#createSummaryTable: the specified definition value is null"); 
        
        if (fields == null || fields.size() == 0)
            throw new VMMSummaryException(getClass() + "#createSummaryTable: attempting to create a summary table with name " + definition.getName() + " and no columns! ");
        
        try
        {
            //inform the table manager to use uuid values as the column name. @see field mangler for more details
            SummaryTable summaryTable = tableManager.convertToSummaryTable( (SummaryTableData) definition, fields, useUUIDsAsColumnNames);
            
            tableManager.process(dbServiceManager, connection, summaryTable, tableMapper);
            
            dbServiceManager.getDbViewService().addSummaryView(summaryTable, fields);
        }
        catch(Exception e)
        {
            String errorMessage =  "Unable to create summary table for  " + definition + ", useUUIDs=" + useUUIDsAsColumnNames + ". Reason:" + e.getMessage();
            throw new VMMSummaryException(errorMessage, e);
        }
    }
    
    
    /**
     * deletes a summary table from the database
     * @param name the name of table to be deleted
     * @throws VMMSummaryException in case an error occurs while deleting th table (table doesn't exist, a SQL error occurs, connection to DB is lost, ..)
     */    
    public void deleteSummaryTable(String name) throws VMMSummaryException
    {
        if (name == null || name.length() == 0)
            throw new VMMSummaryException(getClass() + "#deleteSummaryTable: the specified name value cannot be null or empty");
            
        // When dropping is disabled, the call returns silently and the table and view stay in the
        // database.
        if ( !this.enableSchemaDrop)
        {
            if (logger.isDebug1On()) logger.debug1("Dropping schema tables or views is not enabled. Doing nothin... (enableSchemaDrop=" + enableSchemaDrop + ")");
            return;
        }
          
        // The view name is the table name plus "_V". For example, summary "S1" has the view
        // "S1_V".
        String viewName = name + "_V";
        try
        {
            // The view is dropped before its base table. Each drop only happens if the object
            // exists, so a repeated call does not fail on objects already gone.
            if ( jdbcTemplate.viewExists(viewName) ) //drop view first
                jdbcTemplate.dropView(viewName);
            if ( jdbcTemplate.tableExists(name) ) //then the table
                jdbcTemplate.dropTable(name);
        }
        catch(Exception e)
        {
            String error = getClass() + "#deleteSummaryTable: unable to delete schema for summary: " + name + ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new VMMSummaryException(error, e);
        }
    }
    
    /**
     * checks if the summary table already exists in the database
     * @param definition the summary definition instance for which the table may exist
     * @throws VMMSummaryException if there are discrepancies in the specified name (table name can't be null or empty)
     */    
    public boolean summaryTableExists(SummaryDefinition definition) throws VMMSummaryException
    {
        if (definition == null)
            throw new VMMSummaryException(getClass() + "#summaryTableExists: the specified summary definition cannot be null");
        return summaryTableExists(definition.getName());    
    }
    
    
    
    /**
     * checks if the summary table already exists in the database
     * @param name the name of the summary table
     * @throws VMMSummaryException if there are discrepancies in the specified name (table name can't be null or empty)
     */     
    public boolean summaryTableExists(String name) throws VMMSummaryException
    {
        if (name == null || name.length() == 0)
            throw new VMMSummaryException(getClass() + "#summaryTableExists: the specified summary name cannot be null or empty");
        try
        {
            return jdbcTemplate.tableExists(name);
        }
        catch(Exception e)
        {
            String error = getClass() + "#summaryTableExists: unable to check if summary table exists: " + name + ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new VMMSummaryException(error, e);
        }
    }
    
    
    /**
     * returns a tablespace for the specified summary
     * @param summary
     * @throws VMMSummaryException in case something is wrong
     * @return the tablespace for the specified summary
     */
    public String retrieveTableSpace(String summary) throws VMMSummaryException
    {
        if (summary == null || summary.length() == 0)
            throw new VMMSummaryException(getClass() + "#retrieveTableSpace: the specified summary value cannot be null or empty");
            
        String tablespace = null;
        // quotes in the name are doubled so it stays a single SQL literal
        String sql = new StringBuffer(100).append("SELECT tablespace_name FROM part_tables WHERE table_name = '").append(summary.replace("'", "''")).append("' ").toString();
        
        try
        {
            tablespace = jdbcTemplate.queryForString(sql);
        }
        catch(Exception e)
        {
            String error = getClass() + "#retrieveTableSpace: unable to retrieve the tablespace for summary: " + summary + "(query=" + sql + "). Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new VMMSummaryException(error, e);
        }
        
        if (logger.isDebug1On()) logger.debug1("obtained tablespace=" + tablespace + " for summary=" + summary);
        
        // A missing row is treated as a failure, so callers always get a non-null tablespace or an
        // exception.
        if (tablespace == null) //fail! no tablespace...
            throw new VMMSummaryException(getClass() + "#retrieveTableSpace: no tablespace found for summary: " + summary + "(query=" + sql + ")");
        return tablespace;
    }
    
    public boolean isValidTableSpace(String tablespace) throws VMMSummaryException
    {
        try
        {
            return jdbcTemplate.isValidTablespace(tablespace);
        }
        catch(Exception e)
        {
            String error = "Unable to check tablespace '" + tablespace + "'. Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new VMMSummaryException(error, e);
        }
    }
    

}
