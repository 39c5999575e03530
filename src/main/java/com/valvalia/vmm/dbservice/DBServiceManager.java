package com.valvalia.vmm.dbservice;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.dictionary.PLSQLTrigger;
import com.valvalia.pm.vmm.service.dictionary.PLSQLTriggerTemplate;
import com.valvalia.pm.vmm.service.spi.archive.exception.ArchiveSequenceException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.vmm.dbservice.exception.DBServiceException;
import com.valvalia.vmm.dbservice.object.Column;
import com.valvalia.vmm.dbservice.object.Index;
import com.valvalia.vmm.dbservice.object.Key;
import com.valvalia.vmm.dbservice.object.Relation;
import com.valvalia.vmm.dbservice.object.Sequence;
import com.valvalia.vmm.dbservice.template.CreateTableTemplate;
import com.watchmark.common.util.WmSqlUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles a lot of DDL for VMM object that can be defined using VMM's RDM
 */
public class DBServiceManager
{
    /**
     * This is compared with SQLException.getErrorCode(), which holds a vendor-specific code. It is
     * used both to suppress error logging in executeDDL and to turn the error into a warning in
     * PhysicalIndex.sync.
     */
    public static final int SQL_ERROR_CODE_INDEX_ALREADY_EXISTS = 1408; // seems to be an oracle static -- may need to be overridden by vendor specific ones
    private static CTLogger ctlogger = LoggingManager.getLogger(DBServiceManager.class); // logger
    private Connection ddlConnection = null; // used for issuing DDL statements
    private Map fields = null;
    private Writer ddlWriter = null; // this logs all of the ddl used
    private Writer dropDDLWriter = null; // used to save ddl dropping
    private ArrayList reportMessages = null; // messages to report to the user
    private DBViewService dbViewService = null; // service for handling views.
    private DBCommentService dbCommentService = null;// service for handling comments.
    private MetaDataService metaDataService = null;
    private DatabaseMetaData metaData = null;
    private JdbcTemplate jdbc = null;

    public void setJdbcTemplate(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    protected MetaDataService getMetaDataService() {
        return metaDataService;
    }

    /**
     * The DDL connection is used for metadata, field loading and all DDL. The DML connection is
     * only passed on to the view service.
     */
    public DBServiceManager(Connection ddlConnection, Connection dmlConnection, boolean useFieldIDsForColumns)
                    throws VMMException
    {
        this.reportMessages = new ArrayList();
        this.ddlConnection = ddlConnection;
        this.dbViewService = new DBViewService(ddlConnection, dmlConnection, useFieldIDsForColumns);
        this.dbCommentService = new DBCommentService(ddlConnection, useFieldIDsForColumns);
        initialise();
    }

    private void initialise() throws VMMException
    {
        try
        {
            this.metaData = ddlConnection.getMetaData();
            metaDataService = new MetaDataService(metaData);
            this.fields = new HashMap();
        }
        catch(SQLException e)
        {
            ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[] { new Integer(e.getErrorCode()), e.getMessage(), " retrieving connection meta data ", ""});
            throw new VMMException(e);
        }

    }

    /**
     * Return all the report messages that potentially need to gracefully inform the user of
     * key table issues, such as tables that were backed up because their primary key changed.
     * This could tell the user, for example that they should migrate the data in the tables so as
     * to avoid data loss during the sync process.
     * 
     * @return A string array where each array entry contains a message, or null if there are none.
     */
    public String[] getReportMessages()
    {
        // This returns null rather than an empty array when there are no messages.
        return (this.reportMessages != null && !this.reportMessages.isEmpty()) ? 
        	  (String[]) this.reportMessages.toArray(new String[this.reportMessages.size()]) : null;
    }

    /**
     * Clear any report messages from the messages array. 
     */
    public void clearReportMessages()
    {
        if ((this.reportMessages != null) && (!this.reportMessages.isEmpty()))
            this.reportMessages.clear();
    }

    public class PhysicalTable implements Relation.Alter
    {
        private final Relation relation;
        private final String tableName;
        private final CreateTableTemplate template;

        private PhysicalTable(Relation relation, CreateTableTemplate template)
                        throws DBServiceException
        {
            this.relation = relation;
            this.tableName = relation.getID().getName();

            // A null template is only accepted for an existing table, because there is nothing
            // else to create it from.
            if ((template == null) && (!tableExists(this.tableName)))
            {
                throw new IllegalArgumentException("template is null but table " + this.tableName + " does not exist");
            }

            this.template = template;
        }

        public boolean isPresent(String column) throws DBServiceException
        {
            return fieldExists(this.tableName, column);
        }

        public void sync(TPModuleInfo tpModuleInfo) throws VMMException
        {
            String ddl = null;
            // With no template, the constructor has already made sure the table exists, so only
            // ALTER DDL is possible here.
            if (this.template == null)
            {
                ctlogger.debug4("Template is null");

                ddl = this.relation.getAlterDDL(this);
            }
            else if (tableExists(this.tableName))
            {
                ctlogger.debug4("Table [" + tableName + "] already exists");

                if (primaryKeyMatchesExisting(this.relation))
                {
                    ctlogger.debug4("Table [" + tableName + "] primary key unchanged");

                    ddl = this.relation.getAlterDDL(this);
                }
                else
                {
                    // TODO We could add a template option to force the drop/recreate
                    ctlogger.warn(MessageCodes.PRIMARY_KEY_MODIFIED, new String[] { this.tableName });
                    ctlogger.warn(MessageCodes.TABLE_RE_CREATED, new String[] { this.tableName });

                    // A primary key change cannot be applied in place, so the existing table is
                    // either dropped or renamed out of the way, and then created fresh from the
                    // template. Data is only thrown away when the table is empty. Otherwise it is
                    // kept under a backup name, and the user is told to migrate it.
                    boolean backupTable = false;

                    if (tableIsEmpty(this.tableName))
                    {
                        ctlogger.debug1("Table [" + tableName + "] is empty, dropping and re-creating...");

                        dropTable(this.tableName);
                    }
                    else
                    {
                        ctlogger.debug1("Table [" + tableName + "] is not empty, backing up and re-creating...");

                        backupTable = true;
                    }

                    if (backupTable)
                    {
                        // The backup name must be found before the rename, since getBackupName
                        // skips names already in use as tables.
                        String backedUpTableName = getBackupName(this.tableName);

                        renameTable(this.tableName, backedUpTableName);

                        ctlogger.warn(MessageCodes.TABLE_BACKED_UP, new String[] {this.tableName, backedUpTableName});

                        // These messages are kept until clearReportMessages, so getReportMessages
                        // returns every backup made since the last clear. The empty string keeps a
                        // blank line between entries.
                        reportMessages.add(ctlogger.localise(MessageCodes.PRIMARY_KEY_MODIFIED_TABLE_BACKED_UP, new String[] {this.tableName, backedUpTableName }));
                        reportMessages.add(ctlogger.localise(MessageCodes.DATA_MIGRATION_REQUIRED, new String[] { backedUpTableName, this.tableName }));
                        reportMessages.add("");
                    }

                    ddl = this.relation.getDDL(this.template);
                }
            }
            else
            {
                ddl = this.relation.getDDL(this.template);
            }

            // The drop statement is written even when there is nothing to execute, so the undo
            // script covers every table that was synced, not just newly created ones.
            appendDrop("drop table " + this.tableName + ";\n");

            if (ddl == null)
            {
                if(ctlogger.isDebug4On())
                    ctlogger.debug4("sync() Nothing to do for table: " + tableName);
                return;
            }

            executeDDL(ddl);
            if(ctlogger.isDebug4On())
                ctlogger.debug4("synced table: " + tableName);

            // Registering the new table keeps later existence checks in metaDataService in step
            // with the DDL just run, without reading the metadata again.
            metaDataService.addTable(this.tableName);
        }

        public void sync() throws VMMException
        {
            sync(null);
        }
    }

    public class PhysicalIndex
    {
        private final Index index;

        private PhysicalIndex(Index index)
        {
            this.index = index;
        }

        public void sync() throws DBServiceException
        {
        	sync(null);
        }

        public void sync(TPModuleInfo tpModuleInfo) throws DBServiceException
        {
            String indexName = this.index.getUniqueName(); 

            String ddl = null;
            if (!metaDataService.indexExists(indexName))
            {
                ddl = this.index.getDDL();
            }

            if (ddl == null)
            {
                if(ctlogger.isDebug1On())
                    ctlogger.debug1("sync() Nothing to do for index " + indexName);
                return;
            }

            try
            {
                executeDDL(ddl);
            }
            catch (DBServiceException dbse)
            {
                Throwable cause = dbse.getCause();

                if (!(cause instanceof SQLException))
                {
                    throw dbse;
                }

                SQLException sqle = (SQLException)cause;
                // Only the "index already exists" code is treated as harmless. Any other SQL
                // error, or a cause that is not an SQLException, is passed on unchanged.
                if (sqle.getErrorCode() != SQL_ERROR_CODE_INDEX_ALREADY_EXISTS)
                {
                    throw dbse;
                }

                // index already exists: only log a warning
                ctlogger.warn(MessageCodes.INDEX_ALREADY_EXISTS, new Object[] { this.index.getID().getName(), this.index.getNames() });
            }

            // This is reached both after a successful create and after an "already exists" error,
            // so the index is recorded as present either way.
            metaDataService.addIndex(indexName);
        }
    }

    public class PLSQLPhysicalTrigger
    {
        private final PLSQLTrigger trigger;
        private final PLSQLTriggerTemplate template;

        private PLSQLPhysicalTrigger(PLSQLTrigger trigger, PLSQLTriggerTemplate template)
        {
            this.trigger = trigger;
            this.template = template;
        }

        public void sync() throws VMMException
        {
            sync(null);
        }

        public void sync(TPModuleInfo tpModuleInfo) throws VMMException
        {
            String triggerName = this.trigger.getID().getName();
            // Trigger names longer than 28 characters are skipped silently, with only a debug log
            // entry, and no DDL is run for them.
            if (triggerName.length() > 28) {
                if(ctlogger.isDebug1On())
                    ctlogger.debug1("Name of trigger "+triggerName + " is too long for Oracle");
                return;
            }
            String ddl = this.trigger.getDDL(this.template);

            if (ddl == null) {
                if(ctlogger.isDebug1On())
                    ctlogger.debug1("sync() Nothing to do for trigger " + triggerName);
                return;
            }

            executeDDL(ddl);
        }
    }

    public class PhysicalSequence {
        private final Sequence sequence;

        private PhysicalSequence(Sequence sequence) {
            this.sequence = sequence;
        }

        public void sync() throws DBServiceException, ArchiveSequenceException {
            sync(null);
        }

        public void sync(TPModuleInfo tpModuleInfo) throws DBServiceException, ArchiveSequenceException{
            String name = this.sequence.getID().getName();

            String ddl = null;
            if (!metaDataService.sequenceExists(name)){
                ddl = this.sequence.getDDL();
            }

            // As with tables, the drop line is written whether or not the sequence had to be
            // created.
            appendDrop("drop sequence " + name + ";\n");

            if (ddl == null){
                if(ctlogger.isDebug1On())
                    ctlogger.debug1("sync() Nothing to do for sequence " + name);
                return;
            }

            executeDDL(ddl);

            metaDataService.addSequence(name);

        }
    }


    /**
     * Both script files stay open until outputDDL and outputUndo close them. Without a call to
     * debug, no scripts are written at all.
     */
    public void debug(File tmpDir, String TPMName)
    {
        if (tmpDir == null)
        {
            ctlogger.debug4("No debug sql files will be produced");
            return;
        }

        try
        {
            File ddlFile = new File(tmpDir, "install_"+TPMName+"_ddl.sql");
            if(ddlFile != null) this.ddlWriter = new BufferedWriter(new FileWriter(ddlFile));

            File dropDdlFile = new File(tmpDir, "drop_"+TPMName+"_ddl.sql");
            if(dropDdlFile != null) this.dropDDLWriter = new BufferedWriter(new FileWriter(dropDdlFile));
        } catch (IOException ioe) {
            ctlogger.debug4("Failed to create output files");
        }
    }

    public PhysicalTable getTable(Relation relation, CreateTableTemplate template)
                    throws DBServiceException
    {
        return new PhysicalTable(relation, template);
    }

    public PhysicalIndex getIndex(Index index)
    {
        return new PhysicalIndex(index);
    }

    public PLSQLPhysicalTrigger getTrigger(PLSQLTrigger trigger, PLSQLTriggerTemplate template)
    {
        return new PLSQLPhysicalTrigger(trigger, template);
    }

    public PhysicalSequence getSequence(Sequence sequence) {
        return new PhysicalSequence(sequence);
    }

    private boolean checkTableExistsFromJdbcTemplate(String relationName) throws DBServiceException {
        try {
            return jdbc.tableExists(relationName);
        } catch(Exception e) {
            String error = "Unable to check if the table exists: " + relationName + ". Reason: " + e.getMessage();
            throw new DBServiceException(error);
        }
    }

    public boolean tableExists(String relationName) throws DBServiceException
    {
        // When a JdbcTemplate has been set, it takes precedence over connection metadata for
        // existence checks. Any failure from it is rethrown as a DBServiceException that carries
        // only the message text.
        if (this.jdbc != null) {
           return checkTableExistsFromJdbcTemplate(relationName);
        }
        return metaDataService.tableExists(relationName);
    }

    /**
     * Determine if a table is empty or not.
     * 
     * @param tableName The table name.
     * 
     * @return True if the table is currently empty.
     * 
     * @throws DBServiceException If anything goes wrong with the check.
     */
    protected boolean tableIsEmpty(String tableName) throws DBServiceException
    {
        return metaDataService.tableIsEmpty(tableName);
    }

    /**
     * Find a name for a backup table. This sequentially replaces the last character of the
     * table name with 0-9 until a name is found that is not in use as a table.
     * 
     * @param name The original table name.
     * 
     * @return The backed up table name.
     * 
     * @throws DBServiceException If something goes wrong. Note that this exception could also be
     *                            raised if we exceed the max number of backup versions (10). We
     *                            could support more versions, but this could be a simple and
     *                            sufficient guard against accidental wholesale re-building of
     *                            tables, ie if some error in the persistence layer code starts
     *                            throwing out table backups, or somesuch.     
     */
    protected String getBackupName(String name) throws DBServiceException
    {
        if ((name == null) || (name.length() < 2))
        {
            throw new DBServiceException("Unable to construct backup name from ["+name+"]");
        }
        String backupName = null;

        int i = 0;
        // Each attempt replaces the last character of the name with the digit i, so "ORDERS" tries
        // "ORDER0", "ORDER1" and so on up to "ORDER9". The loop stops at the first name that is
        // not a table, or after ten names are taken.
        do
        {
            backupName = name.substring(0, name.length()-1) + i;
        }
        while (tableExists(backupName) && ++i < 10);

        // i reaches 10 only when all ten candidates "...0" to "...9" already exist. In that case
        // the last backupName is still in use and must not be returned.
        if (i == 10)
        {
            throw new DBServiceException("Cannot create backup table for ["+name+"] as max number of backups ["+i+"] already exist");
        }

        return backupName;
    }

    /**
     * Is the primary key of the specified table the same as the existing table?
     * 
     * @param table The table to compare.
     * 
     * @return True if the primary key of the table has not been modified.
     * 
     * @throws DBServiceException If anything goes wrong. Note that this does _not_ get thrown if
     *                            the underlying table primary key is different. 
     */
    protected boolean primaryKeyMatchesExisting(Relation table) throws DBServiceException
    {
        Key newPK = table.getPrimaryKey();
        MetaDataService.KeyMetaData existingPK = metaDataService.getPrimaryKey(table.getID().getName());

        // Cannot compare if no existing primary key or the column counts differ
        if ((existingPK == null) || (newPK.size() != existingPK.getColumnCount()))
        {
            return false;
        }

        int size = newPK.size();
        for (int i = 0; i < size; ++i)
        {
            Column newPKColumn = (Column)newPK.get(i);
            MetaDataService.KeyMetaData.Column existingPKColumn = existingPK.getColumn(i);
            
            // Columns are compared in key order, ignoring case
            if (! newPKColumn.getID().getName().toLowerCase().equals(existingPKColumn.getName().toLowerCase()))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Drop a table.
     * 
     * @param tableName The name of the table to drop.
     * 
     * @throws DBServiceException If anything goes wrong.
     */
    protected void dropTable(String tableName) throws DBServiceException
    {
        if ((tableName == null) || (tableName.length() == 0))
        {
            throw new DBServiceException("Bad table name ["+tableName+"]");
        }

        String dropSQL = "drop table " + tableName;
        executeDDL(dropSQL);
    }

    /**
     * Rename a table, changing constraint names to match.
     * 
     * @param tableName The current table name.
     * @param newTableName The new table name; its last character is used as the suffix for the
     *                     renamed constraints and indexes.
     * 
     * @throws DBServiceException If anything wrong with the rename process.
     */
    protected void renameTable(String tableName, String newTableName) throws DBServiceException
    {
        if ((tableName == null) || (tableName.length() == 0))
        {
            throw new DBServiceException("Bad table name ["+tableName+"]");
        }
        if ((newTableName == null) || (newTableName.length() == 0))
        {
            throw new DBServiceException("Bad new table name ["+newTableName+"]");
        }

        // The backup name's final digit becomes the suffix for every renamed constraint and index.
        // For example, a backup name ending in '3' turns a constraint "PK_ORDERS" into
        // "PK_ORDER3".
        char renameIdx = newTableName.charAt(newTableName.length()-1);

        // Read the constraints before the rename so they can be renamed to match the new table
        MetaDataService.ConstraintMetaData[] constraints = metaDataService.getConstraints(tableName);

        // The table is renamed before its constraints, so each "rename constraint" statement below
        // must name the table by newTableName. If a later constraint or index rename fails, the
        // table is left under its new name with only some constraints renamed.
        String renameSQL = "alter table "+tableName+" rename to "+newTableName;
        executeDDL(renameSQL);
        if (constraints != null)
        {
            // Alter the constraint and index names.
            for (int i = 0; i < constraints.length; ++i)
            {
                String constraintName = constraints[i].getName();
                // The last character of the old name is replaced, not appended to, so the new name
                // keeps the old length. Two constraints that differ only in their last character
                // would end up with the same new name.
                String newConstraintName = constraintName.substring(0, constraintName.length()-1)+renameIdx;

                ctlogger.debug4("Renaming table '"+tableName+"' constraint '"+constraintName+"' to '"+newConstraintName+"'");

                renameSQL = "alter table "+newTableName+" rename constraint "+constraintName+" to "+newConstraintName;
                executeDDL(renameSQL);

                String indexName = constraints[i].getIndexName();
                if (indexName != null)
                {
                    String newIndexName = indexName.substring(0, indexName.length()-1)+renameIdx;

                    ctlogger.debug4("Renaming index '"+indexName+"' to '"+newIndexName+"'");

                    renameSQL = "alter index "+indexName+" rename to "+newIndexName;
                    executeDDL(renameSQL);
                }
            }
        }
    }

    protected boolean fieldExists(String relationName, String columnName) throws DBServiceException
    {
        // Column lists are cached per table name on first use and never refreshed. Columns added
        // later through this manager are not seen by fieldExists.
        if(!tableExists(relationName)) return false;
        if(!fields.containsKey(relationName))
        {
            loadFields(relationName);
        }
        List cols = (List)fields.get(relationName);
        // The cached names are checked in upper case only, so the caller's column name is
        // converted to upper case before the lookup.
        if(!cols.contains(columnName.toUpperCase()))
            return false;
        return true;
    }

    private void loadFields(String tableName) throws DBServiceException
    {
        FieldLoader loader = new FieldLoader(tableName);
        List fieldList = loader.loadColumns(this.ddlConnection);
        fields.put(tableName, fieldList);
    }

    /**
     * Execute a DDL statement.
     * 
     * @param ddl The statement to execute.
     * 
     * @throws DBServiceException If anything goes wrong with the statement execution.
     */
    public void executeDDL(String ddl) throws DBServiceException {
        Statement stmt = null;
        try {
            // The statement is written to the DDL log before it is executed, so failed statements
            // also show up in the install script.
            if (ddlWriter != null) {
                ddlWriter.write(ddl+";\n");
            }
            stmt = this.ddlConnection.createStatement();
            stmt.execute(ddl);
        } catch (SQLException e) {
            // The "already exists" error is not logged here, because the index caller decides how
            // to report it. It is still thrown.
            if(e.getErrorCode() != DBServiceManager.SQL_ERROR_CODE_INDEX_ALREADY_EXISTS)
                ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[] { new Integer(e.getErrorCode()), e.getMessage(), ddl, "" });
            throw new DBServiceException(e);
        } catch (IOException ioe) {
            ctlogger.debug4("Failed to write create ddl output");
            throw new DBServiceException("Failed to write create ddl output: " + ioe.getMessage());
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

    private void appendDrop(String ddl)
    {
        if (this.dropDDLWriter == null)
        {
            return;
        }
        try {
            this.dropDDLWriter.write(ddl);
        } catch (IOException ex) {}
    }

    /**
     * Closing the writer flushes the buffered drop statements. Until this is called, the drop file
     * may be incomplete.
     */
    public void outputUndo()
    {
        try
        {
            if (this.dropDDLWriter != null) {
                this.dropDDLWriter.close();
            }
        }
        catch (IOException e)
        {
            if(ctlogger.isDebug4On())
                ctlogger.debug4("Failed to write drop ddl output: " + e.getMessage());
        }
    }

    /**
     * Closing the writer flushes the buffered install DDL to disk.
     */
    public void outputDDL()
    {
        try
        {
            if (this.ddlWriter != null)
                this.ddlWriter.close();
        }
        catch (IOException ioe)
        {
            if(ctlogger.isDebug4On())
                ctlogger.debug4("Failed to close ddl writers: " + ioe.getMessage());
        }
    }

    public DBCommentService getDbCommentService() {
        return dbCommentService;
    }

    public void setDbCommentService(DBCommentService dbCommentService) {
        this.dbCommentService = dbCommentService;
    }

    /**
     * Get the DBViewService associated with this service manager.
     * 
     * @return The DBViewService 
     */
    public DBViewService getDbViewService()
    {
        return dbViewService;
    }

    public void setDbViewService(DBViewService dbViewService) {
        this.dbViewService = dbViewService;
    }
}
