package com.valvalia.pm.vmm.service.spi.dictionary;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.dictionary.TableManager;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.CompilationException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.CreateFieldGroupException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.CreateFileTypeException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.DBAnalysisException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.DeleteFieldException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.DeleteTableException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.AttributeData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ColumnData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.EntityTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ExpressionData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FieldData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FieldGroupData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FileTypeData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.PegData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryPegData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleIdentifier;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TrafficTableData;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityData;
import com.valvalia.pm.vmm.service.summary.KPIDefinition;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMUnknownTableException;
import com.valvalia.util.mangler.FieldNameMangler;
import com.watchmark.common.exception.LocalizedException;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Dictionary operations for registering, patching, querying and deleting field, peg, attribute and
 * table definitions. Implementations work against the connection given to setConnection.
 */
public interface DictionaryService {
    /**
     * Register the given standard expressions.
     */
    public void addStandardExpressions(CreateEntityData[] entityData) throws VMMException;

    /**
     * Add the given file types to the database.
     */
    public void addFileTypes(FileTypeData[] fileTypeData) throws CreateFileTypeException;

    public void createFieldGroups(FieldGroupData[] fieldGroupData) throws CreateFieldGroupException;

    public void addPegs(PegData[] pegData) throws VMMException;

    /**
     * Declares NullPointerException explicitly, so callers should expect it for a missing or
     * incomplete peg rather than only VMMException.
     */
    public void addSummaryPeg(SummaryPegData peg) throws java.lang.NullPointerException, VMMException;

    public void addAttributes(AttributeData[] attributeData) throws VMMException;

    public void addExpressionFields(ExpressionData[] expressionData) throws VMMException;

    /**
     * Returns an int result for the added expression. The isRefresh flag distinguishes a refresh
     * of an existing definition from a first registration.
     */
    public int addExpressionField(KPIDefinition expression, boolean isRefresh) throws VMMException;

    public int addColumnField(KPIDefinition column) throws VMMException;

    public void addTrafficTables(TrafficTableData[] tableData) throws VMMException;

    public void addSummaryTables(SummaryTableData[] tableData) throws VMMException;

    public void addEntityTables(EntityTableData[] tableData) throws VMMException;

    /**
     * Compilation and database analysis failures are reported through their own exception types,
     * so callers can tell them apart from general VMMException errors.
     */
    public void compileExpressions() throws CompilationException, DBAnalysisException, VMMException;

    /**
     * Deletes fields by tech pack module. Failures surface as DeleteFieldException, unlike the
     * name-based overload, which throws VMMException.
     */
    public void deleteFields(TPModuleInfo tpModuleInfo) throws DeleteFieldException;

    public void deleteFields(String expressionName) throws VMMException;

    /**
     * The two string arguments are passed through as given. Their meaning is defined by the
     * implementation.
     */
    public void deleteFieldsList(String first, String second) throws VMMException;

    public void deleteFieldDefinition(long fieldId) throws VMMException;

    public void deleteTables(TPModuleInfo tpModuleInfo) throws DeleteTableException;

    public void deleteSummaryTable(String tableName) throws VMMException;

    /**
     * Sets the tech pack module context, which is held by the implementation rather than passed to
     * each call.
     */
    public void setTPModuleInfo(TPModuleInfo tpModuleInfo);

    /**
     * Check to see if the specified summary name exists
     */
    public boolean summaryExists(String summaryName) throws VMMException;

    /**
     * Check to see if an expression field definition exists.
     */
    public boolean expressionDefinitionExists(KPIDefinition definition) throws VMMException;

    /**
     * Checks to see if the specified field exists in the database.
     *
     * @param field  The field information.
     * @return True if they exist, false otherwise.
     */
    public boolean fieldDefinitionExists(KPIDefinition field) throws VMMException;

    /**
     * Scopes the existence check to one tech pack module, unlike fieldDefinitionExists, which
     * takes only the field.
     */
    public boolean fieldDefinitionExistsInTPModule(TPModuleIdentifier tpModuleInfo, FieldData field) throws VMMException;

    /**
     * Checks to see if the specified column field exists in the database.
     *
     * @param column The column information.
     * @return True if they exist, false otherwise.
     */
    public boolean columnDefinitionExists(KPIDefinition column) throws VMMException;

    public void insertSummaryTable(com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData tableData) throws VMMException;

    public void insertSummaryPeg(SummaryPegData pegData) throws VMMException;

    /**
     * Returns a raw Collection. Element types are not enforced by the signature, so callers must
     * cast.
     */
    public Collection addSimpleSummaryPegs(com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData summaryTableData) throws VMMException;

    /**
     * Determine if another table make use of the specified peg.
     *
     * @param peg The summary peg to check.
     * @return True if the peg in question is used by another summary table.
     */
    public boolean summaryDependencyExists(SummaryPegData peg) throws VMMException;

    /**
     * Retrieve the Expression field specified by its ID.
     *
     * @param fieldId The databse ID of the field to find.
     * @return The expression field if found, or null otherwise.
     */
    public KPIDefinition retrieveExpressionFieldById(long fieldId) throws VMMException;

    /**
     * Retrieve the Expression field specified by its description (entity,
     * table, field name).
     *
     * @param entity    The entity to look for.
     * @param table     The table to look for.
     * @param fieldName The field name to look for.
     * @return The expression field if found, or null otherwise.
     */
    public ExpressionData retrieveExpressionField(String entity, String table, String fieldName) throws VMMException;

    /**
     * Retrieve the Expression field specified by its table and field name.
     *
     * @param table     The table to look for.
     * @param fieldName The field name to look for.
     * @return The expression field if found, or null otherwise.
     */
    public ExpressionData retrieveExpressionField(String table, String fieldName) throws VMMException;

    /**
     * Retrieve the Column field specified by its table and field name.
     *
     * @param table    The table name for the column.
     * @param fullName The column name.
     * @return The Column field if found, or null otherwise.
     */
    public ColumnData retrieveColumnField(String table, String fullName) throws VMMException;

    public Collection retrieveColumnFields(String table, String column, String group) throws VMMException;

    /**
     * Throws VMMUnknownTableException when the name does not match a known traffic table,
     * separately from other lookup failures.
     */
    public com.valvalia.pm.vmm.service.spi.dictionary.model.TrafficTableData retrieveTrafficTableDefinition(String tableName) throws VMMUnknownTableException, VMMException;

    public com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData retrieveSummaryTableDefinition(String tableName) throws VMMUnknownTableException, VMMException;

    /**
     * Retrieves the current Tech Pack from the database.
     *
     * @return Current tech pack as an int.
     */
    public int getUserTechPack() throws VMMException;

    public String retrieveSummaryName(KPIDefinition fieldData) throws VMMException;

    public String retrieveSourceTable(String tableName) throws VMMException;

    public void patchPegs(PegData[] pegs) throws VMMException;

    public void patchAttributes(AttributeData[] attrs) throws VMMException;

    public void patchExpressionFields(ExpressionData[] expressions) throws VMMException;

    /**
     * Declares no checked exception, so lookup problems cannot be reported through VMMException
     * here.
     */
    public boolean isTableInstalled(String tableName);

    public Map getSummaryColumns(String tableName) throws VMMException;

    public int getColumnCountWithAggregator(String entity, String tableName) throws VMMException;

    public List getSecondaryKeys(String traffictableName, String vmmntableName) throws VMMException;

    /**
     * May throw NullPointerException, declared alongside VMMException.
     */
    public String getPrimaryKey(String vmmTableName) throws java.lang.NullPointerException, VMMException;

    /**
     * startMangler and stopMangler take a table type and are expected to bracket use of
     * getFieldNameMangler for that type.
     */
    public void startMangler(String tabletype) throws VMMException;

    public void stopMangler(String tabletype) throws VMMException;

    public FieldNameMangler getFieldNameMangler();

    public int retrieveTrafficTableEntityIDLength(String tableName) throws VMMUnknownTableException, VMMException;

    public void registerEntity(CreateEntityData entityData) throws VMMException;

    /**
     * Declared to throw RuntimeException. The connection is stored for later calls and returned by
     * getConnection.
     */
    public void setConnection(Connection connection) throws RuntimeException;

    public Connection getConnection();

    public TableManager getTableManager();

    /**
     * Vendor errors are reported as LocalizedException rather than VMMException.
     */
    public void setVendor(String vendor) throws LocalizedException;
}
