package com.valvalia.pm.vmm.service.summary.impl;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ColumnData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ExpressionData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryPegData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData;
import com.valvalia.pm.vmm.service.summary.DataType;
import com.valvalia.pm.vmm.service.summary.DictionaryItemDAO;
import com.valvalia.pm.vmm.service.summary.KPIDefinition;
import com.valvalia.pm.vmm.service.summary.SummaryDefinition;
import com.valvalia.pm.vmm.service.summary.TableDefinition;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMSummaryException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMUnknownTableException;
import com.valvalia.util.mangler.FieldNameMangler;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Implements DictionaryItemDAO by delegating to the DictionaryService and rewrapping its failures
 * as VMMSummaryException with the table, summary or kpi name in the message. The service must be
 * set through setDictionaryService before any call, or each method fails with a
 * NullPointerException.
 */
public class DictionaryItemDAOImpl implements DictionaryItemDAO
{
    protected static CTLogger logger = LoggingManager.getLogger(DictionaryItemDAOImpl.class);
    
    /**
     * if this flag is set to true, then standard field expressions
     * won't be created when a summary expression is created (eg for AvgFlag, MinFlag, SumFlag, etc.).
     */
    private boolean ignoreStandardExpressions = true;
    
    /**
     * if set to true, then standard field expressions
     * won't be created by the summary generation algorithm. Default para
     * to ignore standard expressions: true
     * @param ignore - toggles mode. If true the standard expressions
     * won't be generated when creating a summary expression. If false
     * it will also create standard expressions for avg, min, max, etc.
     */
    public void ignoreStandardExpressions(boolean ignore)
    {
        this.ignoreStandardExpressions = ignore;
    }
    
    
    private DictionaryService dictionary = null;
    /**
     * sets the dictionary service interface instance to be
     * used to commit updates to the dictionary database
     * @param dict the instance to be used
     */
    public void setDictionaryService(DictionaryService dict)
    {
        this.dictionary = dict;
    }
    
    
    
    /**
     * Picks the traffic-table lookup when the name contains "_TAB" anywhere, otherwise the summary
     * lookup. A null name is rejected, but an empty name is passed through to the summary lookup.
     */
    public TableDefinition retrieveTableDefinition(String name) throws 
                    VMMUnknownTableException,
                    VMMSummaryException    
    {
        if (name == null )
            throw new VMMSummaryException("DictionnaryItemDAOImpl.getTableDefinition - the specified name value is null or empty");
        TableDefinition tableData = null;
        try
        {
            // traffic tables carry the "_TAB" marker in their name
            if ( name.indexOf("_TAB") != -1)
                tableData = dictionary.retrieveTrafficTableDefinition(name);
            else
                tableData = dictionary.retrieveSummaryTableDefinition(name);
        }
        catch(VMMException e)            
        {         
            String errorMessage =  "Unable to get the description of table "  + name + ". Reason: " + e.getMessage();
            throw new VMMSummaryException(errorMessage, e);
        }
        return tableData;
    }
    
    
    /**
     * inserts a summary definition in the dictionary database
     * @param definition the summary definition to save
     */   
    public void insertSummaryDefinition(SummaryDefinition definition) throws VMMSummaryException
    {
        // Only SummaryTableData instances can be stored, because the dictionary call takes that
        // type; any other SummaryDefinition is rejected before the service is touched.
        if (definition == null)
            throw new VMMSummaryException( "DictionaryItemDAOImpl.createSummary - the specified summary definition is null");
        if (!   (definition instanceof SummaryTableData) )
            throw new VMMSummaryException( "DictionaryItemDAOImpl.createSummary - the specified summary definition must be an implementation of " + SummaryTableData.class);
        
        try
        {
            dictionary.insertSummaryTable( (SummaryTableData) definition);
        }        
        catch(VMMException e)
        {         
            String errorMessage =  "Unable to add the summary to the dictionnary. Reason: " + e.getMessage();
            throw new VMMSummaryException(errorMessage, e);
        }        
    }
    
    /**
     * deletes a summary definition from the dictionary database (given the summary's name)
     * @param name the summary name which definition to delete
     */    
    public void deleteSummaryDefinition(String name) throws VMMSummaryException
    {
        // Unlike retrieveTableDefinition, an empty name is also rejected here.
        if (name == null || name.length() == 0)
            throw new VMMSummaryException(getClass() + "#deleteSummaryDefinition: the specified name value " + name +" cannot be null or empty");
        try
        {
            // The summary's fields are deleted before the summary table entry itself. If the first
            // call fails, the table entry stays in place, because the exception leaves the method
            // before the second call.
            dictionary.deleteFields(name);
            dictionary.deleteSummaryTable(name);
        }
        catch(VMMException e)
        {         
            String errorMessage =  "Unable to delete the summary " + name + " from the dictionary. Reason: " + e.getMessage();
            throw new VMMSummaryException(errorMessage, e);
        }        
    }
    
    
    
    /**
     * deletes the given fields of a summary from the dictionary database
     * @param name the summary name
     * @param fieldName the fields to delete
     */    
    public void deleteSummaryUDC(String name,String fieldName) throws VMMSummaryException
    {
        // Only the given field list of the summary is removed; the summary table entry is kept.
        // The error messages still use the deleteSummaryDefinition wording.
        if (name == null || name.length() == 0)
            throw new VMMSummaryException(getClass() + "#deleteSummaryDefinition: the specified name value " + name +" cannot be null or empty");
        try
        {
            dictionary.deleteFieldsList(name, fieldName);
        }
        catch(VMMException e)
        {         
            String errorMessage =  "Unable to delete the summary " + name + " from the dictionary. Reason: " + e.getMessage();
            throw new VMMSummaryException(errorMessage, e);
        }        
    }
    
    
    /**
     * returns true if a summary definition with the specified name value already exists
     * @param name the name of the candidate                                                                                                 
     * @return true if a summary with the specified name exists in the database
     **/ 
    public boolean summaryExists(String name)  throws VMMSummaryException
    {
        if (name == null)
            throw new VMMSummaryException(getClass() + "#summaryExists - the specified name value is null");
        boolean exists = false;
        // Any exception is wrapped here, including runtime ones, not only VMMException.
        try
        {
            exists =  dictionary.summaryExists(name);
        }
        catch(Exception e)
        {
            String errorMessage =  "Unable to check the existence of the summary: " + name + ". Reason: " + e.getMessage();
            throw new VMMSummaryException(errorMessage, e);
        }        
        
        return exists;
    }
    
    /**
     * adds the specified kpi to the dictionary database (kpis <--> fields)
     */
    public void insertKPI(KPIDefinition definition, boolean isComplex)  throws VMMSummaryException
    {
        // Duplicates are refused: kpiExists runs first and any match (column, expression, field or
        // summary dependency) makes the insert fail before anything is written.
        if (definition == null)
            throw new VMMSummaryException("DictionnaryItemDAOImpl.insertKPI - the specified definition value is null");
        if (kpiExists(definition) )
            throw new VMMSummaryException(getClass() + "#insertKPI: unable to insert kpi " + 
                                         "with name " + definition.getFullName() + " because it already exists" );
        try
        {
            //simple kpi or simple formula kpi
            if (definition instanceof SummaryPegData)
                 dictionary.addSummaryPeg( (SummaryPegData) definition);
            //complex formula kpi
            else if (definition instanceof ExpressionData)
            {           
                // The expression entry is added before the column entry. The
                // ignoreStandardExpressions flag (true by default) decides whether the
                // avg/min/sum-style companion expressions are created too. If the column insert
                // fails, the expression entry already written is not rolled back here.
                dictionary.addExpressionField(definition, ignoreStandardExpressions);
                dictionary.addColumnField(definition);
            }
            else
                throw new VMMSummaryException("DictionnaryItemDAOImpl.insertKPI - unsupported implementation for KPI: " + definition + "(class=" + definition.getClass() + ")");
        }
        catch(VMMException e)
        {         
            String errorMessage =  "Unable to add the summary to the dictionnary. Reason: " + e.getMessage();
            logger.debug4(errorMessage, e);
            throw new VMMSummaryException(errorMessage, e);
        }        
                
        if (logger.isDebug1On())
            logger.debug1("kpi with name=" + definition.getFullName() + " on summary " + definition.getTable()  + " was inserted ... ");
        
    }
    
    
    /**
     * No null check: a null summary reaches the cast and the service call, and the summary must be
     * a SummaryTableData or the cast throws ClassCastException.
     */
    public Collection insertSimpleKPIs(SummaryDefinition summary) throws VMMSummaryException
    {
        try
        {
            return dictionary.addSimpleSummaryPegs( (SummaryTableData) summary);
        }
        catch(VMMException e)
        {         
            String errorMessage =  "Unable to add provision the kpis in the dictionary for summary: " + 
                                    summary.getName() + ". Reason: " + e.getMessage();
                                    
            logger.debug4(errorMessage, e);
            throw new VMMSummaryException(errorMessage, e);
        }        
     
    }
    
    
    /**
     * provision the fields for this summary
     */
    public Collection createKPIs(SummaryDefinition definition) throws VMMSummaryException
    {
        if (definition == null)
            throw new VMMSummaryException("DictionnaryItemDAOImpl.createKPIs - the specified summary definition value is null");
            
        // Kpis can only be generated for summaries mapped straight from one source table; their
        // fields are copied from that table's column definitions.
        if (definition.getSource() == null)
            throw new VMMSummaryException("DictionnaryItemDAOImpl.createKPIs - attempting to generate KPIs for a non straight table-to-table mapping summary: " + definition);
        
        
        Collection kpis = null;
        try
        {
            //retrieve all the "column"/"field" from the base table... and use those "templates" to generate the "summary fields".
            kpis = dictionary.retrieveColumnFields(definition.getSource(), definition.getName(), definition.getFrequency().getName());
        }
        catch(Exception e)
        {
            String errorMessage = "Unable to retrieve column definitions for table: " + definition.getSource() + ", Reason:" + e.getMessage();
            throw new VMMSummaryException(errorMessage, e);
        }
        
        if (logger.isDebug1On())
            logger.debug1("created " + kpis.size() + " field for summary " + definition.getName()  + " (from source=" + definition.getSource() + ")");
        return kpis;
    }
    
    /**
     * <br><br><b>Usage Notes:</b><br>
     * Given a summary definition the method will retrieve
     * all the objects representing fields (in the dictionary)
     * belonging to the summary object
     *
     * @param summaryDef the summary or summary definition
     * @return Collection<Field> objects
     *  
     */
    public Collection retrieveKPIs(SummaryDefinition summaryDef) throws VMMSummaryException
    {
        if (summaryDef == null)
            throw new VMMSummaryException(getClass() + "#retrieveKPIs: the specified summaryDef value is null");
            
        // The rate is taken from the frequency code, so a definition without a frequency fails
        // with a NullPointerException rather than a VMMSummaryException.
        return retrieveKPIs(summaryDef.getName(), summaryDef.getFrequency().getCode() );
    }
    
    /**
     * Given a table and its rate, for which the fields in the dictionary can be retrieved, this method returns the
     * collection of field (kpi) definitions for that table.
     * 
     * @param table - the table name for which to get the fields (kpis)
     * @param rate - the rate for which to get the fields
     * @return the field (kpi) definitions of the table
     * @throws VMMSummaryException - in case of any mishap
     */
    public Collection retrieveKPIs(String table, String rate) throws VMMSummaryException
    {
        if (table == null || table.length() == 0)
            throw new VMMSummaryException(getClass() + "#retrieveKPIs: the specified table name cannot be null or empty");
 
        if (rate == null || rate.length() == 0)
            throw new VMMSummaryException(getClass() + "#retrieveKPIs: the specified rate name cannot be null or empty");
       
        Collection kpis = null;
        try
        {
            // A null summary name asks the service for the existing table's own fields rather than
            // fields generated for a new summary.
            kpis = dictionary.retrieveColumnFields(table, null, rate);
        }
        catch(Exception e)
        {
            String errorMessage = "Unable to retrieve fields for table: " + table + ", rate=" + rate + ", Reason:" + e.getMessage();
            throw new VMMSummaryException(errorMessage, e);
        }
        // Assumes the service never returns null; a null result would make the debug line throw
        // when debug1 logging is on.
        if (logger.isDebug1On() ) logger.debug1("retrieved " + kpis.size() + " fields for existing table: " + table);
        return kpis;
    }
    
    
    /**
     * given the entity and kpi name, this fetches the kpi/field definition to edit
     * @param entity the entity name
     * @param fullyQualifiedName the kpi/field name
     * @return the field definition object (a.k.a. kpi definition)
     */   
    public ExpressionData retrieveKPI(String entity, String fullyQualifiedName) throws VMMSummaryException
    {
        // Neither argument is checked here; null handling is left to the service.
        ExpressionData kpi = null;
        try
        {
            kpi = dictionary.retrieveExpressionField(entity, fullyQualifiedName);
        }
        catch(Exception e)
        {
            String errorMessage =  "Unable to retrieve the field definition for entity="  + entity + 
                                    ", name=" + fullyQualifiedName + ". Reason: " + e.getMessage();
            logger.debug4(errorMessage, e);
            throw new VMMSummaryException(errorMessage, e);
        }
        return kpi;
    }
    
     
    /**
     * given the kpi table's uuid, this method retrieves the kpi definition for editing
     * @param uuid the uuid for the kpi which definition you wish to retrieve
     * @return kpi/field definition object
     */       
    public ExpressionData retrieveKPI(String entity, String fullyQualifiedName, String uuid) throws VMMSummaryException
    {
        ExpressionData kpi = null;
        try
        {
            kpi = dictionary.retrieveExpressionField(entity, fullyQualifiedName, uuid);
        }
        catch(Exception e)
        {
            String errorMessage =  "Unable to retrieve the field definition for uuid="  + uuid + ". Reason: " + e.getMessage();
            logger.debug4(errorMessage, e);
            throw new VMMSummaryException(errorMessage, e);
        }        
        
        return kpi;
    }
    
    /**
     * retrieves the table the given kpi belongs to
     *@param definition a kpi definition
     *@return the table name
     */    
    public String retrieveSummary(KPIDefinition definition) throws VMMSummaryException
    {
        if (definition == null)
            throw new VMMSummaryException(getClass() + "#retrieveSummary: the specified kpi definition object cannot be null or empty");
            
        String table = null;
        try
        {
            table = dictionary.retrieveSummaryName(definition);
        }
        catch(Exception e)
        {
            String error = "Unable to retrieve summary for kpi " + definition.getFullName() + ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new VMMSummaryException(error, e);
        }
        
        return table;
    }
    
    
    /**
     * returns the user tech pack id from the dictionary database 
     * @throws VMMSummaryException in case an error occured fetching the user tech pack
     */     
    public int getUserTechPack() throws VMMSummaryException
    {
        // The -1 initial value is never returned, because the catch always throws.
        int id = -1;
        try
        {
            id = dictionary.getUserTechPack();
            return id;
        }
        catch(Exception e)
        {
            String errorMessage =  "Unable to retrieve the user techpack id. Reason:"  + e.getMessage();
            throw new VMMSummaryException(errorMessage, e);
        }          
    }
    
    
    /**
     * @param definition the kpi to check for existence in the dictionary
     * @return true if kpi is already defined by definition
     */ 
    public boolean kpiExists(KPIDefinition definition) throws VMMSummaryException
    {
        if (definition == null) 
            throw new VMMSummaryException(getClass() + "#kpiExists: the specified definition value is null");
        boolean exists = false;
        boolean columnExists = false;
        boolean fieldExists = false;
        boolean expressionExists = false;
        boolean summaryDependencyExists = false;
        
        try
        {
            //logic is: kpi <--> peg
            columnExists = dictionary.columnDefinitionExists(definition); 
            //logic is: kpi <--> field
            expressionExists = dictionary.expressionDefinitionExists(definition);
            //logic is: condition <--> field
            fieldExists = dictionary.fieldDefinitionExists(definition);                        
            // The checks are combined with OR, so a match in any one dictionary area counts as
            // existing. All three lookups always run, so the debug line can report each result.
            exists = columnExists || expressionExists || fieldExists;
                   
            // The summary-dependency check only applies to peg definitions, since it needs the
            // SummaryPegData type.
            if (definition instanceof SummaryPegData)
            {
                summaryDependencyExists = dictionary.summaryDependencyExists( (SummaryPegData) definition);
                exists = exists || summaryDependencyExists;
            }
        }
        catch(Exception e)
        {
            String errorMessage = "Unable to check if the kpi exists: " + definition + ", Reason:" + e.getMessage(); 
            throw new VMMSummaryException(errorMessage, e);                  
        }
        
        if (logger.isDebug1On())
            logger.debug1("kpi definition " + definition.getFullName() + " exists=" + exists + 
                                        " (column exists=" + columnExists + ", expression exists=" + expressionExists + ", field exists: " + fieldExists + 
                                            ", summary dependency exists=" + summaryDependencyExists + ", logic operation=or)");
        return exists;
    }
    
    
    /**
     * for summaries which source is an existing table, this will
     * return the name of the source table 
     * @param summary the summary which which tries to get the source table for
     * @throws a VMMSummaryexception in case it fails to get the table name
     */     
    public String retrieveSourceTable(String summary) throws VMMSummaryException
    {
        if (summary == null || summary.length() == 0)
            throw new VMMSummaryException(getClass() + "#retrieveSourceTable: the specified summary value cannot be null or empty");
        String table = null;
        try
        {
            table = dictionary.retrieveSourceTable(summary);
        }
        catch(Exception e)
        {
            String error = "Unable to retrieve source table for summary: " + summary + ". Reason:" + e.getMessage();                         
            logger.debug4(error, e);
            throw new VMMSummaryException(error, e);
        }
        return table;
    }
    
    
    /**
     * This needs to be executed after the inserts and before actually compiling the summary
     */    
    public void compileKPIs() throws VMMException
    {
        try
        {
            dictionary.compileExpressions();
        }
        catch(Exception e)
        {
            String error = "Unable to compile kpis. Reason: " + e.getMessage();            
            logger.debug4(error, e);
            throw new VMMException(error, e);
        }
    }
    
    
    
    /**
     * returns the data type instance for the given SQL data type name
     * @param name the SQL data type name (ex: INT, string, FLOAT,...)
     */    
    public DataType getDataType(String name)
    {
        return com.valvalia.vmm.dbservice.object.DataType.resolveDataType(name);
    }
    
    
    /**
     * @return the maximum column length
     */
    public Integer getMaxColumnLength()
    {
        return ColumnData.MAX_COLUMN_LENGTH;
    }
    
    public Map getSummaryColumns(String tableName) throws VMMException
    {
        return dictionary.getSummaryColumns(tableName);
    }
    
    
    /**
     * @param aggregator - the aggregator string code to test
     * @return true if the table has any columns with the test aggregator
     */  
    public boolean hasAggregationMethod(String table, String aggregator) throws VMMException
    {
        int cols = dictionary.getColumnCountWithAggregator(table, aggregator);
        
        if (logger.isDebug1On() )
            logger.debug1("table with name=" + table + " has " + cols + " columns with the " + aggregator + " aggregator ");
        
        // Any non-zero count, including a negative one from the service, counts as having the
        // aggregator.
        if (cols != 0)
            return true;
        else
            return false;
    }
    
    
    /**
     * @param table - the table name
     * @param forTable - the table the secondary keys are looked up for
     * @return list of strings representing entity names
     */    
    public List getSecondaryKeys(String table, String forTable) throws VMMSummaryException
    {
        try
        {
            return dictionary.getSecondaryKeys(table, forTable);
        }
        catch(Exception e)
        {
            String errorMessage = "Unable to get secondary keys for table: " + table + ". Reason: " + e.getMessage();
            logger.debug1(errorMessage, e);
            throw new VMMSummaryException(errorMessage, e);
        }
    }
    
    
    /**
     * Gets the primary key the passed in entity belongs to
     * @param entity the secondary key entity
     * @return the primary key field/column name for the secondary key
     * @throws VMMSummaryException
     */
    public String getPrimaryKey(String entity) throws VMMSummaryException
    {
        try
        {
            return dictionary.getPrimaryKey(entity);
        }
        catch(Exception e)
        {
            String errorMessage = "Unable to get primary key. Reason: " + e.getMessage();
            logger.debug1(errorMessage, e);
            throw new VMMSummaryException(errorMessage, e);
        }
    }
    
    
    /**
     * calling this method will set the mangler for the namespace of the summary
     * It will, from now on, mangle the entity names given the summary/by-table namespace
     * @param summary the summary to start a mangling session for
     * @throws VMMSummaryException in case anything wrong happens when trying to get the mangler from the dictionary
     */
    public void startManglingSession(SummaryDefinition summary)
    {
        try
        {
            dictionary.startMangler(summary.getName());
        }
        catch(VMMException e)
        {         
            String errorMessage =  "Unable to create a mangling session for context:" + summary.getName() + ". Reason: " + e.getMessage();
            logger.debug4(errorMessage, e);
            throw new VMMSummaryException(errorMessage, e);
        }
    }
    
    
    /**
     * This method will "nullify" the mangler currently used once the mangling
     * session is over
     * @param summary the summary to stop the current mangling session for (if exists)
     */
    public void endManglingSession(SummaryDefinition summary)
    {
        try
        {
            dictionary.stopMangler(summary.getName());
        }
        catch(VMMException e)
        {         
            String errorMessage =  "Unable to create a mangling session for context:" + summary.getName() + ". Reason: " + e.getMessage();
            // The failure message repeats the "create" wording even though this call stops the
            // session.
            logger.debug4(errorMessage, e);
            throw new VMMSummaryException(errorMessage, e);
        }
    }
    
    
    /**
     * @return an FO to mangle names using a namespace
     */    
    public FieldNameMangler getFieldNameMangler()
    {
        return dictionary.getFieldNameMangler();
    }
    
    public int retrieveTrafficTableEntityIDLength(String entityName) throws VMMUnknownTableException, VMMException
    {
        // Only null is rejected; an empty name is passed on to the service.
        if ( entityName == null )
            throw new VMMException("DictionaryServiceImpl.retrieveTrafficTableEntityIDLength - the specified entityName value is null or empty");
        
        return(dictionary.retrieveTrafficTableEntityIDLength(entityName));
    }
    
    
}
