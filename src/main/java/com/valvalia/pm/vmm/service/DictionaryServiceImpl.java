/*
 * Writes and reads the performance-management data dictionary in an Oracle schema: tables, columns
 * (pegs and attributes), expressions, summary tables and their source links, secondary keys, file
 * types and technology mappings. Most writes are PL/SQL package calls on the connection inherited
 * from ServiceImpl. Insert paths write the dictionary row first, then register the object with the
 * TableManager and, for fields, add a companion expression, so the stored column, the relation
 * model and the expression set stay aligned. Expressions gathered while fields are added wait in
 * an inner manager until compileExpressions loads them together. setConnection builds the
 * connection-bound helpers and must run first, and the module set through setTPModuleInfo supplies
 * the tech-pack id when data carries none.
 */
package com.valvalia.pm.vmm.service;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.kpi.mapping.service.KPICacheDictionary;
import com.valvalia.kpi.mapping.service.KPIMappingServiceImpl;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.VMMAlreadyExistingFieldException;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.dictionary.TableManager;
import com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService;
import com.valvalia.pm.vmm.service.spi.dictionary.cache.DictionaryCache;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.CompilationException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.CreateFieldGroupException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.CreateFileTypeException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.DBAnalysisException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.DeleteFieldException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.DeleteTableException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.PatchAttributeException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.PatchExpressionException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.PatchPegException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.AttributeData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ColumnData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.EntityBusyHourTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.EntityTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ExpressionData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FieldData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FieldGroupData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FileTypeData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.PegData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SecondaryTableKeyData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryPegData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleIdentifier;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TrafficBusyHourTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TrafficTableData;
import com.valvalia.pm.vmm.service.spi.network.exception.EntityTableCreationException;
import com.valvalia.pm.vmm.service.spi.network.exception.SummaryTableCreationException;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityData;
import com.valvalia.pm.vmm.service.summary.KPIDefinition;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMSummaryException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMUnknownSummaryException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMUnknownTableException;
import com.valvalia.pm.vmm.ui.VMMConfig;
import com.valvalia.util.mangler.DefaultSQLPersister;
import com.valvalia.util.mangler.FieldNameMangler;
import com.valvalia.util.mangler.PersistenceException;
import com.valvalia.util.uuid.UUIDCache;
import com.valvalia.util.uuid.UUIDGenerator;
import com.valvalia.util.uuid.impl.RandomKeyGeneratorImpl;
import com.valvalia.util.uuid.impl.SummariesUUIDCache;
import com.valvalia.vmm.dbservice.JdbcTemplate;
import com.valvalia.vmm.dbservice.object.DataType;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.AggregationType;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.expressions.kpi.KPINameParser;
import com.watchmark.common.expressions.kpi.Rate;
import com.watchmark.common.util.FieldGroup;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.jdbc.driver.OracleTypes;

/**
 * Implements DictionaryService on top of ServiceImpl, whose conn, logger, setParameter and
 * executeStatement are used throughout. Instances keep mutable per-session state: the tech-pack
 * module, the resolved vendor id, queued expressions and the entity-to-table maps. Calls that
 * share an instance therefore see each other's effects.
 */
public class DictionaryServiceImpl
extends ServiceImpl
implements DictionaryService {

    /**
     * Passed to the DictionaryCache built in the constructor; the methods of this class send their
     * own statements through conn instead.
     */
    private JdbcTemplate jdbcTemplate = null;

    /**
     * Each PL/SQL constant below is prepared per call with conn.prepareCall, and its '?' markers
     * are bound by position, so the binding order in each method must match the parameter order of
     * the package procedure.
     */
    private static final String ADD_GROUP = "begin vmm_tp_dictionary_pkg.insert_field_group_definition(?, ?); end;";

    private static final String ADD_TABLE = "begin vmm_tp_dictionary_pkg.insert_table_definition(?, ?, ?, ?, ?, ?, ?, ?, ?); end;";

    @SuppressWarnings("unused")
	private static final String FIND_TABLE = "begin vmm_tp_dictionary_pkg.find_table(?); end;";

    private static final String ADD_SUMMARY_TABLE_FROM_TRAFFIC_TABLE = "begin vmm_tp_dictionary_pkg.insert_summary_table(?, ?, ?, ?); end;";

    private static final String ADD_SUMMARY_TABLE_FROM_SUMMARY_TABLE = "begin vmm_tp_dictionary_pkg.insert_summary_table_from_sum(?, ?, ?, ?, ?); end;";

    private static final String ADD_USER_DEFINED_SUMMARY_TABLE = "begin vmm_tp_dictionary_pkg.insert_userdef_summary_table( ?, ?, ?, ?, ? ); end;";

    private static final String ADD_FIELD_TECH_MAPPING = "begin vmm_tp_dictionary_pkg.insert_field_tech_mapping(?, ? ); end;";

    private static final String UPDATE_ENTITYTABLENAME = "begin vmm_tp_network_pkg.update_wmnentity_entitytbl(?, ?); end;";

    private static final String ADD_SECONDARY_KEY = "begin vmm_tp_dictionary_pkg.insert_secondary_key_defn(?, ?, ?, ?, ?, ?); end;";

    private static final String GET_SECONDARY_KEYS = "{ call vmm_tp_dictionary_pkg.retrieve_secondary_key_defn(?, ? ) }";

    /**
     * Stored function: marker 1 is the returned field id and markers 2 to 32 are inputs, filled by
     * doInsertColumn (2 to 4 and 19 to 32 directly, 5 to 18 through addDataToStatement).
     */
    private static final String ADD_COLUMN = "{? = call vmm_tp_dictionary_pkg.insert_column_definition(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }";

    private static final String ADD_SUMMARY_PEG = "begin vmm_tp_dictionary_pkg.insert_summary_peg(?, ?, ?, ?, ?); end;";

    /**
     * Stored function: marker 1 returns the new field id; 2 to 4 are bound directly, 5 to 18 by
     * addDataToStatement, then 19 takes the calculation source and 20 the table name.
     */
    private static final String ADD_EXPRESSION = "{? = call vmm_tp_dictionary_pkg.insert_expr_definition(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }";

    private static final String UPDATE_WML_LOAD = "begin pkg_tpdeploy.update_wml_load_tables(?, ?, ?, ?, ?, ?); end;";

    private static final String INSERT_FILE_TYPE = "begin pkg_tpdeploy.insert_file_type(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); end;";

    private static final String ADD_FILETYPE_TABLE_MAP = "begin pkg_tpdeploy.add_filetype_table_map(?, ?); end;";

    /**
     * Returns a cursor of column rows for one table; hidrateDestinationSummaryPeg reads its
     * columns by position (for example 2 is the column name, 3 the UUID, 11 the precision and 24
     * the '&'-prefixed field name), so that reader depends on this column order.
     */
    private static final String GET_COLUMNS = "{ call vmm_tp_inventory_pkg.get_table_fields(?, ?)}";

	private static final String GET_FIELD_TECHNOLOGIES = "{ call vmm_tp_dictionary_pkg.retrieve_field_tech_mappings(?, ?) }";

    private static final String DELETE_FIELDS = "begin vmm_tp_dictionary_pkg.delete_fields(?); end;";

    private static final String DELETE_SUMMARY_FIELDS = "begin vmm_tp_dictionary_pkg.delete_summary_fields(?, ?); end;";

    private static final String DELETE_SUMMARY_FIELDS_LIST = "begin vmm_tp_dictionary_pkg.delete_summary_fields_list(?, ?, ?, ? ); end;";

    private static final String DELETE_TABLES = "begin vmm_tp_dictionary_pkg.delete_tables(?); end;";

    private static final String DELETE_SUMMARY_TABLE = "begin vmm_tp_dictionary_pkg.delete_table_definition(?); end;";

	private static final String DELETE_FIELD_DEFINITION = "{ call vmm_tp_dictionary_pkg.delete_field_definition(?) }";

    private static final String RETRIEVE_KPI_BY_NAME = "{ call vmm_tp_dictionary_pkg.retrieve_kpi_by_name(?,?, ?)}";

    private static final String RETRIEVE_KPI_BY_ID = "{ call vmm_tp_dictionary_pkg.retrieve_kpi_by_id(?,?) }";

    private static final String RETRIEVE_KPI_BY_NAME_AND_UUID = "{call vmm_tp_dictionary_pkg.retrieve_kpi_by_name_and_uuid(?,?,?,?) }";

    private static final String RETRIEVE_KPI_COLUMN_BY_NAME = "{ call vmm_tp_dictionary_pkg.retrieve_kpi_column_by_name(?,?,?)}";

    /**
     * Same stored function as PATCH_ATTRIBUTES; both patch methods bind inputs 2 to 13 in the same
     * order and register marker 1 as an INTEGER result.
     */
    private static final String PATCH_PEGS = "{? = call vmm_tp_dictionary_pkg.update_field_definition(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }";

    private static final String PATCH_ATTRIBUTES = "{? = call vmm_tp_dictionary_pkg.update_field_definition(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) } ";

    /**
     * The expression update takes its inputs in a different order from the peg update (UUID at 2,
     * calculation source at 12, no field type), so patchExpressionFields has its own binding
     * sequence.
     */
    private static final String PATCH_EXPRESSIONS = "{ ? = call vmm_tp_dictionary_pkg.update_expression_definition(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) }";

    @SuppressWarnings("unused")
	private static final String UPDATE_CATALOG_PATCH = "begin vmm_tp_inventory_pkg.patch_tpm(?, ?, ?); end;";

    /**
     * Counts fields of one tech-pack module, picked by exact module name and release, that match a
     * UUID, entity name, field-group short name and field type; those four compare
     * case-insensitively. fieldDefinitionExistsInTPModule uses it for fields that carry a UUID.
     */
    private static final String LOOKUP_FIELD_IN_TPMODULE =
        "SELECT COUNT(*) " +
        "FROM wmd_dict_name d, wmd_field_def fd, wmn_entity e, " +
        "     vmm_tp_field_mapping fm, vmm_catalog tp, wmd_field_group fg " +
        "WHERE fd.entity_id = e.entity_id " +
        "AND fd.field_id = d.field_id " +
        "AND fd.field_id = fm.field_id " +
        "AND fm.tp_id = tp.tp_id " +
        "AND fm.field_group_id = fg.field_group_id " +
        "AND upper(fm.uuid) = upper(?) " +
        "AND upper(e.entity_name) = upper(?) " +
        "AND upper(fg.field_group_short) = upper(?) " +
        "AND upper(fm.field_type) = upper(?) " +
        "AND tp.tpmname = ? " +
        "AND tp.valvalia_release = ?";

    /**
     * Same count for fields without a UUID: they are looked up in the standard-field mapping and
     * matched on table name instead, so marker 1 carries the table name rather than a UUID.
     */
    private static final String LOOKUP_STD_FIELD_IN_TPMODULE =
        "SELECT COUNT(*) " +
        "FROM wmd_dict_name d, wmd_field_def fd, wmn_entity e, " +
        "     vmm_tp_std_field_mapping fm, vmm_catalog tp, wmd_field_group fg " +
        "WHERE fd.entity_id = e.entity_id " +
        "AND fd.field_id = d.field_id " +
        "AND fd.field_id = fm.field_id " +
        "AND fm.tp_id = tp.tp_id " +
        "AND fm.field_group_id = fg.field_group_id " +
        "AND upper(fm.tablename) = upper(?) " +
        "AND upper(e.entity_name) = upper(?) " +
        "AND upper(fg.field_group_short) = upper(?) " +
        "AND upper(fm.field_type) = upper(?) " +
        "AND tp.tpmname = ? " +
        "AND tp.valvalia_release = ?";

    /**
     * Function call: marker 1 is the integer count returned, 2 the table name and 3 the aggregator
     * code.
     */
    private static final String COUNT_COLUMNS_WITH_AGGREGATOR = "{? = call vmm_tp_dictionary_pkg.count_cols_with_aggregator(?, ? ) }";

    private static final String GET_TRAFFIC_TABLE_DEFINITION = "{ call vmm_tp_dictionary_pkg.retrieve_traffic_table(?, ?)}";

    private static final String GET_TRAFFIC_TABLE_ENTITYID_LENGTH = "{ call vmm_tp_dictionary_pkg.retrieve_entity_id_col_length(?, ?)}";


    /**
     * Receives new tables and fields so the relation model follows the dictionary; every call to
     * it here comes after the matching dictionary insert has succeeded.
     */
    private final TableManager tableManager;

    /**
     * Holds each ExpressionData added through addExpressionField or addSimpleSummaryPegs until
     * compileExpressions consumes and clears the queue.
     */
    private final ExpressionManager expressionManager = new ExpressionManager();

    /**
     * Read once in the constructor from the system property addStandardFields: any value other
     * than 'false' in any case, including an absent property, turns it on. When on, standard
     * attributes are skipped on add, tech-ID and vendor-ID columns are added to registered entity
     * tables, and addStandardExpressions creates its expressions.
     */
    private final boolean addStandardFields;
    /**
     * Passed to getPhysicalColumnName on each column insert; setUseFieldIdsForColumns can change
     * it later, which affects only columns inserted after the change.
     */
    private boolean useFieldIdsForColumns;

    /**
     * Last vendor resolved by setVendor, so a repeated call with the same name skips the lookup;
     * the defaults 'Neutral' and 0 hold until a different vendor is set.
     */
    private String vendorName = "Neutral";
    /**
     * Vendor id handed to every WmCalcField built in compileExpressions.
     */
    private int vendorId = 0;

    //Network model data
    //N to C mapping
    private final HashMap ncEntityTableMap = new HashMap();
    /**
     * Keyed by upper-cased entity name to the entity's registration data, while ncEntityTableMap
     * maps an upper-cased table name to the entities stored in that table; registerEntity is the
     * only writer of both maps.
     */
    private final HashMap entityNCTableMap = new HashMap();
    // FDNAtr for a given N C table name
    private final HashMap ncFDNAttr = new HashMap();
    /**
     * Resolves table, entity, vendor and technology names to ids; created in the constructor and
     * bound to the live connection in setConnection.
     */
    private DictionaryCache dictionaryCache = null;

    /**
     * Stores the uuid cache
     */
    private UUIDCache uuidCache = null;
    public void setUUIDCache(UUIDCache uuidCache) {
    	this.uuidCache = uuidCache;
	}

	private UUIDGenerator uuidGenerator = null;
	public void setUUIDGenerator(UUIDGenerator uuidGen) {
		this.uuidGenerator = uuidGen;
	}

    /**
     * Static logger named after the DictionaryService interface and used for the SQL error
     * reports; the inherited logger serves the other messages.
     */
    protected static CTLogger ctlogger = LoggingManager.getLogger(DictionaryService.class);

    /**
     * Module set through setTPModuleInfo. When present, its id overrides the tech pack of every
     * table written by addDictionaryTable and fills in a missing tech pack for fields and summary
     * tables. When absent, only field inserts fall back (to id 1), and addFileTypes cannot run.
     */
    private TPModuleInfo tpModuleInfo = null;

    //Summary int colum addition
    private static int SUMMARY_INT_COLUMN_ADDITION = 5;

    //Oracle default precision
    private static int ORACLE_DEFAULT_PRECISION = 20;

    /**
     * Stores the collaborators and fixes the standard-field switch for the life of the instance.
     * The DictionaryCache built here is not usable until setConnection gives it a connection.
     */
    public DictionaryServiceImpl(TableManager tableManager, JdbcTemplate jdbcTemplate, boolean useFieldIdsForColumns) {

        this.tableManager = tableManager;

        String property = System.getProperty("addStandardFields", "true");
        this.addStandardFields = !property.equalsIgnoreCase("false");
        this.useFieldIdsForColumns = useFieldIdsForColumns;
        this.jdbcTemplate = jdbcTemplate;
        this.dictionaryCache = new DictionaryCache(jdbcTemplate);
    }

    /**
     * Must run before any dictionary call: it stores the connection in the base class, binds the
     * cache to it and builds the WmProspectDictionary used by getPrimaryKey and the field-name
     * mangler. Failure to create either helper is rethrown as an unchecked RuntimeException
     * carrying the cause.
     */
    public void setConnection(Connection connection)
    throws RuntimeException {
        super.setConnection(connection);
        this.dictionaryCache.setConnection(connection);
        try {
            this.wmDictionary = new WmProspectDictionary(connection);
        } catch (Exception e) {
            String errorMessage = "Error while setting connection to the VMM dictionary: error while creating the internal wm dictionary: " + e.getMessage();
            throw new RuntimeException(errorMessage, e);
        }

        try {
            // The three flags are passed positionally to FieldNameMangler; startMangler and
            // stopMangler later load, save and clear its state per context.
            this.mangler = new FieldNameMangler(new DefaultSQLPersister(connection), true, false, false);
        } catch (Exception e) {
	        String errorMessage = "Error while setting connection to the VMM dictionary: error while creating the internal wm dictionary: " + e.getMessage();
    	    throw new RuntimeException(errorMessage, e);
        }

    }

    private FieldNameMangler mangler = null;

    /**
     * Resolves the vendor id with KPINameParser on the current connection only when the name
     * differs from the cached one. If findVendorId throws, neither vendorName nor vendorId
     * changes, so the previous vendor stays in effect.
     */
    public void setVendor(String vendorName) throws LocalizedException {
        if (this.vendorName.equals(vendorName)) {
            return;
        }
        KPINameParser parser = new KPINameParser(conn);
        vendorId = parser.findVendorId(vendorName);
        this.vendorName = vendorName;
    }

    private String resolveTableSpace() {
        return VMMConfig.getInstance().getMsmTablespace();
    }

    /**
     * Catalog name that getUserTechPack resolves to an id through vmm_catalog.tpmname.
     */
    private String userDefinedTechPack = "UDC";

    public void setUserDefinedTechPack(String name) {
        this.userDefinedTechPack = name;
    }

    /**
     * Inserts each file type, then maps it to each of its table names, reusing the two prepared
     * calls for all groups. Parameters 6 and 7 are always 0, the activate-scenario flag is always
     * 'N' and the tech-pack id comes from tpModuleInfo, which must be set. On an SQL error the
     * index still points at the group being processed, so the exception names it; if the failure
     * comes from the closes after the loop, the index equals the length and null is reported
     * instead.
     */
    @Override
	public void addFileTypes(FileTypeData[] groups) throws CreateFileTypeException {
        CallableStatement stmt = null;
        CallableStatement tableMapStmt = null;
        int i = 0;
        try  {
            stmt = conn.prepareCall(INSERT_FILE_TYPE);
            tableMapStmt = conn.prepareCall(ADD_FILETYPE_TABLE_MAP);
            for (i=0; i<groups.length; i++) {
                FileTypeData data = groups[i];
                String fileType = data.getName();
                setParameter(stmt, 1, "pName", fileType); // File Type Name
                setParameter(stmt, 2, "pFrequency", data.getFrequency());
                setParameter(stmt, 3, "pFileDescription", data.getFileDescription());
                setParameter(stmt, 4, "pEntityName", data.getEntityName());
                setParameter(stmt, 5, "pVendor", data.getVendor()); // Vendor
                stmt.setInt(6, 0);
                stmt.setInt(7, 0);
                setParameter(stmt, 8, "pModuleName", data.getModuleName());
                setParameter(stmt, 9, "pFileExtension", data.getFileExtension());

                // A null generateLoader counts as false, so the procedure receives 'Y' only for an
                // explicit TRUE.
                Boolean generateLoader = data.getGenerateLoader();
                if (generateLoader != null && generateLoader.booleanValue())
                	setParameter(stmt, 10, "pGenerateLoader", "Y");
                else
                	setParameter(stmt, 10, "pGenerateLoader", "N");
                setParameter(stmt, 11, "pActivateScenario", "N");

                setParameter(stmt, 12, "ptp_id", tpModuleInfo.getID());
                executeStatement(stmt);

                // Each mapping row rebinds the same file-type name before its table name on the
                // shared call, and the mapping rows of a group are written right after that
                // group's insert.
                List tables = data.getTables();
                for (int j = 0; j < tables.size(); j++) {
                    setParameter(tableMapStmt, 1, "pFileType", fileType);
                    setParameter(tableMapStmt, 2, "pTableName", (String)tables.get(j));
                    executeStatement(tableMapStmt);
                }
            }
            // Closing inside the try lets close failures surface as SQLException with the current
            // index; the finally repeats the close, which JDBC treats as having no effect on an
            // already closed statement.
            stmt.close();
            tableMapStmt.close();
        } catch (SQLException ex) {
        	logger.debug1(ex.getStackTrace());
            throw new CreateFileTypeException(ex, i < groups.length ? groups[i] : null);
        } finally {
            WmSqlUtil.closeStatement(stmt);
            WmSqlUtil.closeStatement(tableMapStmt);
        }
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#createFieldGroups(com.valvalia.pm.vmm.service.spi.dictionary.model.FieldGroupData[])
     */
    @Override
	public void createFieldGroups(FieldGroupData[] groups)
    throws CreateFieldGroupException {
        // Inserts each group's short and full name with one reused call; an SQL error reports the
        // group at the current index, or null if the loop had already finished.
        CallableStatement stmt = null;
        int i = 0;
        try  {
            stmt = conn.prepareCall(ADD_GROUP);
            for (i=0; i<groups.length; i++) {
                FieldGroupData data = groups[i];
                setParameter(stmt, 1, "pShortName", data.getShortName());
                setParameter(stmt, 2, "pName", data.getFullName());
                executeStatement(stmt);
            }
            stmt.close();
        } catch (SQLException ex) {
            throw new CreateFieldGroupException(ex, i < groups.length ? groups[i] : null);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#addPegs(com.valvalia.pm.vmm.service.spi.dictionary.model.PegData[])
     */
    @Override
	public void addPegs(final PegData[] pegs) throws VMMException {
        addPegs(pegs, this.addStandardFields);
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#addAttributes(com.valvalia.pm.vmm.service.spi.dictionary.model.AttributeData[])
     */
    @Override
	public void addAttributes(AttributeData[] attributes) throws VMMException {
        addAttributes(attributes, this.addStandardFields);
    }

    /**
     * For each attribute: skip it when the switch is on and its full name is a standard attribute;
     * otherwise insert its column (with its referenced entity) and technology rows, add it to the
     * relation model only when the column insert gave a new field id, and, new column or not,
     * insert a companion expression built from the attribute.
     */
    private void addAttributes(final AttributeData[] attributes, final boolean addStandardFields)
    throws VMMException {
        if (logger.isDebug1On() ) {
            logger.debug1("Adding attributes list size: " + attributes.length);
        }

        for (int i = 0; i < attributes.length; i++) {
            final String name = attributes[i].getFullName();
            // Check to see if an attribute is already included as a standard attribute in VMM and attempts to add it from Patch tp file
            if (addStandardFields && AttributeData.isStandardAttribute(name)) {
                if (logger.isDebug4On()) {
                    logger.debug4("Skipping standard column " + name + " from TechPack");
                }
                continue;
            }

            if (logger.isDebug1On() ) {
                logger.debug1("Adding attribute " + attributes[i].getName());
                logger.debug1("Attribute Vendor initially [" + attributes[i].getVendor() + "]");
            }

            if (addColumn(attributes[i], attributes[i].getFullName(), attributes[i].getRefEntity() )) {
                tableManager.addAttributeToRelation(attributes[i]);
            }
            // The false flag makes addExpressionField insert the expression even when its name is
            // a standard expression.
            addExpressionField(new ExpressionData(attributes[i]), false);
        }
    }

    /**
     * Derives the source traffic table of a summary by replacing the text after the last
     * underscore with 'TAB': 'CELL_DSM' gives 'CELL_TAB' and 'A_B_WSM' gives 'A_B_TAB'. A name
     * without an underscore, including the empty string, makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private String extractSourceTrafficTable(final String tableName) {
        String prefix = tableName.substring(0, tableName.lastIndexOf("_"));
        return new StringBuffer(40)
            .append(prefix)
            .append("_TAB")
            .toString();
    }

    /**
     * Builds the summary definition from its source traffic table alone: primary key, entity, tech
     * pack, tablespace and key length are copied and only the name is the summary's own. Nothing
     * about the summary itself is read from the database.
     */
    @Override
    public SummaryTableData retrieveSummaryTableDefinition(final String tableName)
    throws VMMUnknownSummaryException, VMMException {
        // Only null is rejected here; an empty name fails in extractSourceTrafficTable.
        if (tableName == null) {
            throw new VMMSummaryException("DictionaryServiceImpl.retrieveSummaryTableDefinition - the specified table name is null or empty");
        }
        String sourceTrafficTable = extractSourceTrafficTable(tableName);
        TrafficTableData trafficTableData = null;
        SummaryTableData data = null;
        try {
        	trafficTableData = retrieveTrafficTableDefinition(sourceTrafficTable);
            data = new SummaryTableData();
            data.setPrimaryKey(trafficTableData.getPrimaryKey());
            data.setName(tableName);
            data.setEntity(trafficTableData.getEntity());
            data.setTechPack(trafficTableData.getTechPack());
            data.setTablespace(trafficTableData.getTablespace());
            data.setPrimaryKeyLength(trafficTableData.getPrimaryKeyLength());
            return data;
        } catch (VMMUnknownTableException e) {
            String error = new StringBuilder()
                .append("Unable to retrieve summary table definition ")
                .append(tableName)
                .append(". Reason: ")
                .append(" unable to retrieve source traffic table: ")
                .append(sourceTrafficTable)
                .append(". Reason: ")
                .append(e.getMessage())
                .toString();
            logger.debug1(error, e);
            throw new VMMUnknownTableException(error);
        }
    }

    /**
     * Reads the first row of the traffic-table cursor into a TrafficTableData (columns 1 to 7:
     * primary key, managed object class, name, entity, tech pack, tablespace, key length). Any
     * driver or mapping error becomes a plain VMMException, while an empty cursor is reported
     * after the resources are closed as VMMUnknownTableException, so callers can tell 'not found'
     * from 'failed'.
     */
    @Override
    public TrafficTableData retrieveTrafficTableDefinition(final String tableName)
    throws VMMUnknownTableException, VMMException {
        if (tableName == null) {
            throw new VMMSummaryException("DictionaryServiceImpl.retrieveTrafficTableDefinition - the specified name value is null or empty");
        }
        ResultSet rs = null;
        CallableStatement stmt = null;
        TrafficTableData data = null;
        try  {
            stmt = conn.prepareCall(GET_TRAFFIC_TABLE_DEFINITION);
            stmt.setString(1, tableName);
            stmt.registerOutParameter(2, OracleTypes.CURSOR);
            stmt.execute();
            rs = (ResultSet)stmt.getObject(2);
            // Rows after the first are ignored.
            if  (rs.next()) {
                data = new TrafficTableData();
                data.setPrimaryKey(rs.getString(1));
                data.setManagedObjectClass(rs.getString(2));
                data.setName(rs.getString(3));
                data.setEntity(rs.getString(4));
                data.setTechPack(rs.getInt(5));
                data.setTablespace(rs.getString(6));
                data.setPkey_length(rs.getInt(7));
            }
        } catch (Exception e) {
           String errorMessage = new StringBuilder()
                .append("Unable to retrieve table definition for table: ")
                .append(tableName)
                .append(" (call=")
                .append(GET_TRAFFIC_TABLE_DEFINITION)
                .append(") Reason: ")
                .append(e.getMessage())
                .toString();
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.close(stmt, rs);
        }
        if (data == null) {
            throw new VMMUnknownTableException(new StringBuilder()
                    .append("DictionaryServiceImpl.retrieveTrafficTableDefinition - no table definition found for: ")
                    .append(tableName)
                    .append("(call=")
                    .append(GET_TRAFFIC_TABLE_DEFINITION)
                    .append(")")
                    .toString());
        }
        return data;
    }

    /**
     * A tech pack below 1 counts as unset: the current module's id is used, or 1 when no module is
     * set. For example 0 with a module of id 7 gives 7, 0 without a module gives 1, and 3 is kept
     * as 3.
     */
    private int resolveTechPack(final KPIDefinition data) {
		int techPack = data.getTechPack();
		if (techPack < 1) {
		    if (getTPModuleInfo() == null) {
		        techPack = 1;
		    } else {
		        techPack = getTPModuleInfo().getID();
		    }
		}
		return techPack;
	}

	/**
	 * Same rule for summary tables but without the fallback to 1: a tech pack below 1 while no
	 * module is set raises NullPointerException.
	 */
	private int resolveTechPack(final SummaryTableData data) {
		int techPack = data.getTechPack();
		if (techPack < 1) {
		    techPack = getTPModuleInfo().getID();
		}
		return techPack;
	}

	/**
	 * Resolves the tech pack from the field itself before inserting it under the given logical
	 * name.
	 */
	private boolean addColumn(final ColumnData counter, final String name, final String refEntity)
    throws VMMException {
        return addColumn(resolveTechPack(counter), counter, name, refEntity);
    }

    /**
     * Inserts the column definition, then one technology row per technology of the field, even
     * when the insert returned -1. Returns true only when the stored function gave an id other
     * than -1; addPeg, insertField and addAttributes use that to decide whether to extend the
     * relation model.
     */
    private boolean addColumn(final int techPack, final ColumnData counter, final String name, final String refEntity)
    throws VMMException {
        int fieldId = insertColumnDefinition(techPack, counter, name, refEntity);
        final String[] techs = counter.getTechs();
        for (int i = 0; i < techs.length; i++) {
            insertFieldToTechnologyMapping(counter.getEntity(), counter.getFullName(), fieldId, techs[i]);
        }

        return (fieldId != -1);
    }

    private int insertColumnDefinition(int techPack, final KPIDefinition data, final String name, final String refEntity)
        throws VMMException {
        return doInsertColumn(techPack, data, name, refEntity);
    }

    /**
     * Maps the first cursor row to an ExpressionData, or returns null for an empty cursor. Column
     * 9 holds the emits-aggregator flag, where any value except 'U' means true and a null value
     * throws. Technologies are then fetched by a second call keyed on the id from column 3, so the
     * id must be set before addFieldTechnologies runs.
     */
    private ExpressionData hidrateExpression(final ResultSet rs)
	throws SQLException, VMMException {

		ExpressionData kpi = null;
		try {
	        if (rs.next()) {
	            kpi = new ExpressionData();
	            kpi.setId(rs.getInt(3));
	            kpi.setVendor(rs.getString(13));
	            kpi.setClassifier(rs.getString(4));
	            kpi.setUUID(rs.getString(2));
	            kpi.setEntity(rs.getString(10));
	            kpi.setDataType(DataType.resolveDataType(rs.getString(7)));
	            kpi.setTechPack(rs.getInt(12));
	            kpi.setDataSource(rs.getString(6));
	            kpi.setDescription(rs.getString(8));
	            kpi.setAggregator(rs.getString(5));
	            kpi.setEmitsAggregator(!rs.getString(9).equals("U"));
	            kpi.setFullName(rs.getString(14));
	            kpi.setCalcSource(rs.getString(15));
	            kpi.setHeader(rs.getString(16));
	            kpi.setHeader2(rs.getString(17));
	            kpi.setFieldType(rs.getString(18));
	            kpi.setGroup(rs.getString(11));
	            addFieldTechnologies(kpi);
	        }
        } catch (Exception e) {
        	String errorMessage = "Unable to build a ExpressionData object from ResultSet. Reason: " + e.getMessage();
        	logger.debug4(errorMessage, e);
            throw new VMMException(errorMessage, e);
        }
        return kpi;
	}

    /**
     * Like hidrateExpression but chooses the subclass from the field group in column 11: the EXT
     * group code gives AttributeData and any other value, null included, gives PegData. setColumn
     * is called only for a non-null column 1, and calculation source and field type are not read
     * for columns.
     */
    private ColumnData hidrateColumn(final ResultSet rs)
    throws SQLException, VMMException {
        ColumnData kpi = null;
        try {
	        if (rs.next()) {
	        	final String group = rs.getString(11);
	        	kpi = FieldGroup.EXT.getCode().equals(group) ? new AttributeData() : new PegData();
	            final String columnName = rs.getString(1);
	            if (columnName != null) {
	                kpi.setColumn(columnName);
	            }
	            kpi.setUUID(rs.getString(2));
	            kpi.setId(rs.getInt(3));
	            kpi.setVendor(rs.getString(13));
	            kpi.setClassifier(rs.getString(4));
	            kpi.setEntity(rs.getString(10));
	            kpi.setDataType(DataType.resolveDataType(rs.getString(7)));
	            kpi.setTechPack(rs.getInt(12));
	            kpi.setDataSource(rs.getString(6));
	            kpi.setDescription(rs.getString(8));
	            kpi.setAggregator(rs.getString(5));
	            kpi.setEmitsAggregator(!rs.getString(9).equals("U"));
	            kpi.setFullName(rs.getString(14));
	            kpi.setHeader(rs.getString(16));
	            kpi.setHeader2(rs.getString(17));
	            kpi.setGroup(group);
	            addFieldTechnologies(kpi);
	        }
        } catch (Exception e) {
        	String errorMessage = "Unable to build a PegData object from ResultSet. Reason: " + e.getMessage();
        	logger.debug4(errorMessage, e);
            throw new VMMException(errorMessage, e);
        }
        return kpi;
    }

    /**
     * Fetches a field by numeric id through the by-id cursor and maps it with hidrateExpression;
     * returns null when no row matches.
     */
    public KPIDefinition retrieveExpressionFieldById(long fieldId)
    throws VMMException {
        ExpressionData kpi = null;
        CallableStatement statement = null;
        ResultSet rs = null;
        try  {
            statement = conn.prepareCall(RETRIEVE_KPI_BY_ID);
			statement.setLong(1, fieldId);
            statement.registerOutParameter(2, OracleTypes.CURSOR);
			statement.execute();
            rs = (ResultSet)statement.getObject(2);
			kpi = hidrateExpression(rs);
        } catch (SQLException e) {
            String error = "Unable to retrieve field for id ["
                + fieldId
            	+ "]"
                + ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new VMMException(error, e);
        } finally {
            WmSqlUtil.close(rs, statement);
        }
        return kpi;
    }

    /**
     * Expression names are looked up without the leading '&', which is stripped when present, so
     * '&Drops' and 'Drops' both query 'Drops'. Returns null when nothing matches; null arguments
     * are rejected as VMMException.
     */
    public ExpressionData retrieveExpressionField(final String entity, final String fullyQualifiedName)
        throws VMMException {
        if (entity == null) {
            throw new VMMException("DictionaryServiceImpl#retrieveField: the specified entity value cannot be null");
        }
        if (fullyQualifiedName == null) {
            throw new VMMException("DictionaryServiceImpl#retrieveField: the specified fullyQualifiedName value cannot be null");
        }
        String fieldName = fullyQualifiedName;
        if (fieldName.startsWith("&")) {
            fieldName = fullyQualifiedName.substring(1);
        }
        ExpressionData kpi = null;
        CallableStatement statement = null;
        ResultSet rs = null;
        try  {
            statement = conn.prepareCall(RETRIEVE_KPI_BY_NAME);
			statement.setString(1, entity);
			statement.setString(2, fieldName);
            statement.registerOutParameter(3, OracleTypes.CURSOR);
			statement.execute();
            rs = (ResultSet)statement.getObject(3);
			kpi = hidrateExpression(rs);
        } catch (SQLException e) {
            String error = "Unable to retrieve field for" +
                " entity=" + entity +
                ", fullyQualifiedName=" + fieldName +
                ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new VMMException(error, e);
        } finally {
            WmSqlUtil.close(rs, statement);
        }
        return kpi;
    }

    /**
     * Same lookup narrowed by UUID; the UUID is sent in upper case whatever case the caller uses,
     * and a null or empty UUID is rejected before any call.
     */
    @Override
    public ExpressionData retrieveExpressionField(final String entity, final String fullyQualifiedName, final String uuid)
    throws VMMException {
    	if (entity == null) {
    	    throw new VMMException("DictionaryServiceImpl#retrieveField: the specified entity value cannot be null");
    	}
    	if (fullyQualifiedName == null) {
    	    throw new VMMException("DictionaryServiceImpl#retrieveField: the specified fullyQualifiedName value cannot be null");
    	}
    	if (uuid == null || uuid.length() == 0) {
    	    throw new VMMException(getClass() + "#retrieveField: the specified uuid cannot be null or empty");
    	}

    	String fieldName = fullyQualifiedName;
    	if (fieldName.startsWith("&")) {
    	    fieldName = fullyQualifiedName.substring(1);
    	}
    	String upperUUID = uuid.toUpperCase();
    	ExpressionData kpi = null;
    	CallableStatement statement = null;
    	ResultSet rs = null;
    	try  {
    	    statement = conn.prepareCall(RETRIEVE_KPI_BY_NAME_AND_UUID);
    		statement.setString(1, entity);
    		statement.setString(2, fieldName);
    		statement.setString(3, upperUUID);
    	    statement.registerOutParameter(4, OracleTypes.CURSOR);
    		statement.execute();
    	    rs = (ResultSet)statement.getObject(4);
    		kpi = hidrateExpression(rs);
    	} catch (SQLException e) {
    	    String error = "Unable to retrieve field for" +
    	        " entity=" + entity +
    	        ", fullyQualifiedName=" + fieldName +
    	        ", uuid=" + uuid +
    	        ". Reason: " + e.getMessage();
    	    logger.debug4(error, e);
    	    throw new VMMException(error, e);
    	} finally {
    	    WmSqlUtil.close(rs, statement);
    	}
    	return kpi;
    }

    /**
     * Column names are looked up with a leading '&', added when missing, so 'Drops' is queried as
     * '&Drops'. Returns null on no match, otherwise the AttributeData or PegData chosen by
     * hidrateColumn.
     */
    @Override
	public ColumnData retrieveColumnField(final String entity, final String fullyQualifiedName)
        throws VMMException {
        if (entity == null) {
            throw new VMMException("DictionaryServiceImpl.retrieveColumnField: the specified entity value cannot be null");
        }
        if (fullyQualifiedName == null) {
            throw new VMMException("DictionaryServiceImpl.retrieveColumnField: the specified fullyQualifiedName value cannot be null");
        }
        String fieldName = fullyQualifiedName;
        if (!fieldName.startsWith("&")) {
            fieldName = "&"+fullyQualifiedName;
        }
        ColumnData kpi = null;
        CallableStatement statement = null;
        ResultSet rs = null;
        try  {
            statement = conn.prepareCall(RETRIEVE_KPI_COLUMN_BY_NAME);
			statement.setString(1, entity);
			statement.setString(2, fieldName);
            statement.registerOutParameter(3, OracleTypes.CURSOR);
			statement.execute();
            rs = (ResultSet)statement.getObject(3);
			kpi = hidrateColumn(rs);
        } catch (SQLException e) {
            String error = "Unable to retrieve column field for" +
                " entity=" + entity +
                ", fullyQualifiedName=" + fieldName +
                ". Reason:" + e.getMessage();
            logger.debug4(error, e);
            throw new VMMException(error, e);
        } finally {
            WmSqlUtil.close(rs, statement);
        }
        return kpi;
    }

    /**
     * Replaces the field's technology list with the names returned for its id, in cursor order; a
     * field without mappings gets an empty array, not null. Each call is a separate round trip, so
     * every hydrated field costs one extra query.
     */
    private void addFieldTechnologies(final KPIDefinition kpi)
        throws VMMException {
        Collection techs = new ArrayList();
        CallableStatement statement = null;
        ResultSet rs = null;
        try {
            statement = conn.prepareCall(GET_FIELD_TECHNOLOGIES);
			statement.setInt(1, kpi.getId());
            statement.registerOutParameter(2, OracleTypes.CURSOR);
			statement.execute();
            rs = (ResultSet)statement.getObject(2);
            while(rs.next()) {
                techs.add(rs.getString(1));
            }
        } catch(Exception e) {
            String errorMessage = new StringBuilder()
                .append("Unable to retrieve technologies for peg: ")
                .append(kpi.getFullName())
                .append(", id=")
                .append(kpi.getId())
                .append(" (statement=")
                .append(GET_FIELD_TECHNOLOGIES)
                .append("). Reason: ")
                .append(e.getMessage())
                .toString();
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.close(rs, statement);
        }
        kpi.setTechs((String[])techs.toArray(new String[techs.size()]));
    }

    /**
     * Turns one GET_COLUMNS row of the source table into the definition of the matching column in
     * the target summary. Identity, type and value constraints are copied, the source peg's
     * vendor, name and classifier become the source-KPI fields, and the group becomes the short
     * group name of the target rate. Technologies are then fetched and the type is adapted to the
     * aggregator.
     */
    private SummaryPegData hidrateDestinationSummaryPeg(final ResultSet row,
        final String sourceTable,
        final String targetTable,
        final String targetGroup)
    throws SQLException, VMMException {

    	SummaryPegData peg = new SummaryPegData();
        peg.setId(row.getInt(4));
        peg.setVendor(row.getString(23));
        peg.setClassifier(row.getString(5));
        peg.setColumn(row.getString(2));
        peg.setUUID(row.getString(3));
        peg.setAggregator(row.getString(6));
        peg.setDataSource(row.getString(7));
        peg.setDataType(DataType.resolveDataType(row.getString(8)));
        peg.setDescription(row.getString(9));
        peg.setEmitsAggregator(!row.getString(10).equals("U"));
        // The precision in column 11 is applied only when present and strictly between 0 and
        // FieldData.MAX_PRECISION; otherwise the peg gets no precision from this row.
        if(row.getString(11) != null &&
            row.getInt(11)>0 && row.getInt(11)<FieldData.MAX_PRECISION.intValue()){

            // summary columns were widened on insertion, so remove the addition again
            if (sourceTable.toUpperCase().endsWith("_DSM") ||
                sourceTable.toUpperCase().endsWith("_WSM") ||
                sourceTable.toUpperCase().endsWith("_MSM")) {
              // For example a _DSM source column stored with precision 15 yields 10;
              // doInsertColumn adds the 5 again when the peg is inserted into its summary, so the
              // widening does not stack from one summary level to the next.
              peg.setPrecision(new Integer(row.getInt(11) - SUMMARY_INT_COLUMN_ADDITION));
            }
            else {
              peg.setPrecision(new Integer(row.getInt(11)));
            }
          }

        peg.setSourceTable(sourceTable);
        peg.setEntity(row.getString(12));
        String name = row.getString(24);
        // The first character of column 24 is dropped, matching the '&' prefix carried by
        // column-side names (see getPegName), so the full name is held without it.
        peg.setFullName(name.substring(1));
        // With a null target table the peg's table stays unset, as when retrieveColumnFields is
        // called without a target.
        if (targetTable != null) {
            peg.setTable(targetTable);
        }
        peg.setTechPack(row.getInt(14));
        // Minimum and maximum values are copied only for pegs without a precision (null or 0);
        // pegs with a precision do not get them from this row.
        if (row.getString(11) == null || row.getInt(11) == 0) {
            peg.setMinValue(row.getString(15));
            peg.setMaxValue(row.getString(16));
        }
        peg.setDefaultValue(row.getString(17));
        if (row.getString(18) != null) {
            peg.setFieldOrder(new Integer(row.getInt(18)));
        }
        peg.setFrozenFromString(row.getString(19));
        peg.setReadOnlyFromString(row.getString(20));
        peg.setNullOkFromString(row.getString(21));
        peg.setUnits(row.getString(22));
        peg.setSourceVendor(peg.getVendor());
        peg.setSourceKPIName(peg.getName());
        peg.setSourceKPIClassifier(peg.getClassifier());
        String sourceGroup = row.getString(13);
        // The source group is kept only when Rate accepts it as a rate group, while the target
        // group is always mapped through Rate.toGroupShortName.
        if (Rate.isGroupSupported(sourceGroup)) {
            peg.setSourceKPIGroup(sourceGroup);
        }
        peg.setGroup(Rate.toGroupShortName(targetGroup));
        peg.setFullName(peg.getFullName());
        peg.setHeader(row.getString(25));
        peg.setHeader2(row.getString(26));
        addFieldTechnologies(peg);
        adaptPegDataType(peg);
        return peg;
    }

    /**
     * Opens the column cursor for a table and returns the still-open statement at index 0 and the
     * cursor at index 1; the caller owns both and must close them, as addSimpleSummaryPegs does in
     * its finally block. On failure they are closed here before VMMException is thrown.
     */
    private Object[] getDestinationPegsResultSet(final String tableName)
    throws VMMException {
        CallableStatement statement = null;
        ResultSet rs = null;
        try {
            statement = conn.prepareCall(GET_COLUMNS);
            statement.setString(1, tableName);
            statement.registerOutParameter(2, OracleTypes.CURSOR);
            statement.execute();
            rs = (ResultSet)statement.getObject(2);
        } catch(Exception e) {
            String errorMessage = new StringBuilder()
                .append("Unable to retrieve column definitions for table: ")
                .append(tableName)
                .append(" (statement=")
                .append(GET_COLUMNS)
                .append(") Reason: ")
                .append(e.getMessage())
                .toString();
            if (statement != null) {
                WmSqlUtil.close(rs, statement);
            }
            throw new VMMException(errorMessage, e);
        }
        return new Object[] {statement, rs};
    }

    /**
     * Hydrates every column of tableName into a SummaryPegData aimed at targetTableName and
     * targetGroup and returns them in cursor order; an empty table yields an empty collection.
     * tableName and targetGroup must not be null, targetTableName may be. Only reads are
     * performed.
     */
    public Collection retrieveColumnFields(final String tableName, final String targetTableName, final String targetGroup) throws VMMException {
        if (tableName == null) {
            throw new VMMException(getClass() + "#retrieveColumnFields: the specified tableName value is null");
        }
        if (targetGroup == null) {
            throw new VMMException(getClass() + "#retrieveColumnFields: the specified targetGroup value is null");
        }
        Collection definitions = new ArrayList();
        CallableStatement statement = null;
        ResultSet rs = null;
        try {
            statement = conn.prepareCall(GET_COLUMNS);
            statement.setString(1, tableName);
            statement.registerOutParameter(2, OracleTypes.CURSOR);
            statement.execute();
            rs = (ResultSet)statement.getObject(2);
            while(rs.next()) {
            	definitions.add(hidrateDestinationSummaryPeg(rs, tableName, targetTableName, targetGroup));
            }
        } catch(Exception e) {
            String errorMessage = new StringBuilder()
                .append("Unable to retrieve column definitions for table: ")
                .append(tableName)
                .append(" (statement=")
                .append(GET_COLUMNS)
                .append(") Reason: ")
                .append(e.getMessage())
                .toString();
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.close(rs, statement);
        }
        if (logger.isDebug1On()) {
            logger.debug1("found " + definitions.size() + " fields for table " + tableName);
            Iterator it = definitions.iterator();
            while(it.hasNext()) {
                KPIDefinition def = (KPIDefinition) it.next();
                logger.debug1("found kpi:" + def.getFullName() + ", id= " + def.getId() + ", uuid=" + def.getUUID() + ", summary table=" + def.getTable());
            }
        }
        return definitions;
    }

    /**
     * Aggregator 'A' switches the value type to FLOAT and 'S' widens the length to
     * ColumnData.MAX_COLUMN_LENGTH; other codes leave the peg unchanged, and a null aggregator
     * throws NullPointerException.
     */
    private void adaptPegDataType(final SummaryPegData peg) {
        if (peg.getAggregator().equals("A")) {
            peg.setValueType(DataType.FLOAT);
        }
        if (peg.getAggregator().equals("S")) {
            peg.setLength(ColumnData.MAX_COLUMN_LENGTH);
        }
    }

	/**
	 * Resolves the technology name to an id through the dictionary cache and inserts one mapping
	 * row; entity and field name appear only in the error message. A failed cache lookup and a
	 * failed insert are both reported as VMMException.
	 */
	private void insertFieldToTechnologyMapping(final String entity, final String fieldName, final int fieldId, final String technologyName)
        throws VMMException {
        CallableStatement stmt = null;
        try {
            int technologyId = dictionaryCache.getTechnologyID(technologyName);
            stmt = conn.prepareCall(ADD_FIELD_TECH_MAPPING);
            setParameter(stmt, 1, "field_id", fieldId);
            setParameter(stmt, 2, "technology_id", technologyId);
            executeStatement(stmt);
            stmt.close();
        } catch (Exception e) {
            String errorMessage = "Unable to insert a field technology mapping in the dictionary (sql="
                + ADD_FIELD_TECH_MAPPING
                + ") for field name=" + fieldName
                + ", id=" + fieldId
                + ", entity name=" + entity
                + ", technology name=" + technologyName
                + ". Reason: " + e.getMessage();
            logger.debug4(errorMessage, e);
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

	/**
	 * Inserts the peg's column with no referenced entity, adds it to the relation model only when
	 * a new field id came back, and inserts its companion expression in either case; the false
	 * flag means standard expression names are not skipped. A null peg is rejected as
	 * VMMException.
	 */
	public void addPeg(final PegData counter)
    throws VMMAlreadyExistingFieldException, VMMException  {
        if (counter == null) {
        throw new VMMException(getClass() + "#addPeg: the specified counter is null");
        }

        boolean isNewColumn = addColumn(counter, counter.getFullName(), null);
        if (isNewColumn) {
            tableManager.addPegToRelation(counter);
        }
        addExpressionField(new ExpressionData(counter), false);
    }

    private void addPegs(final PegData[] counters, final boolean ignore) throws VMMException  {
          for (int i=0; i<counters.length; i++) {
            addPeg(counters[i]);
          }
    }

    /**
     * Same steps as addPeg, except that a null counter raises NullPointerException instead of
     * VMMException; addSummaryPeg relies on it.
     */
    private void insertField(final PegData counter) throws NullPointerException, VMMException {
        if (counter == null) {
            throw new NullPointerException("DictionnaryServiceImpl.addSummaryPeg - the specified counter is null");
        }

        boolean isNewColumn = addColumn(counter, counter.getFullName(), null);
        if (isNewColumn) {
            tableManager.addPegToRelation(counter);
        }
        addExpressionField(new ExpressionData(counter), false);
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#addSummaryPeg(com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryPegData)
     */
    @Override
	public void addSummaryPeg(final SummaryPegData counter)
    throws NullPointerException, VMMException {

        // The field is created first because doInsertColumn stores the new column id on the peg,
        // and insertSummaryPeg uses that id as the summary field id.
        insertField(counter);

        insertSummaryPeg(counter);
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#addExpressionFields(com.valvalia.pm.vmm.service.spi.dictionary.model.ExpressionData[])
     */
    @Override
	public void addExpressionFields(final ExpressionData[] fields) throws VMMException {
        addExpressionFields(fields, this.addStandardFields);
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#getUserTechPack()
     */
    @Override
	public int getUserTechPack() throws VMMException {
        // Resolves the configured user-defined tech-pack name (default 'UDC') to its catalog id; a
        // name missing from vmm_catalog throws VMMException.
        return getTechPackId(userDefinedTechPack);
    }

    /**
     * Returns tp_id of the first vmm_catalog row with exactly this name. -1 marks 'not found' and
     * is turned into VMMException, so a successful call never returns -1.
     */
    private int getTechPackId(final String name)
    throws VMMException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        final String sql = new StringBuffer(100)
            .append("SELECT tp_id ")
            .append("FROM vmm_catalog ")
            .append("WHERE tpmname = ? ")
            .toString();
        int techpackId = -1;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            if (rs.next()) {
                techpackId = rs.getInt(1);
            }
        } catch (Exception e) {
            String errorMessage = "Unable to retrieve id for techpack: " + name + " (query=" + sql + ") Reason: " + e.getMessage();
            throw new VMMException(errorMessage, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    //ignore
                }
            }
            WmSqlUtil.closeStatement(stmt);
        }
        if (techpackId == -1) {
            throw new VMMException(getClass() + "#getTechPackId: no techpack found for name: " + name);
        }
        return techpackId;
    }

    /**
     * Inserts only the column definition: unlike addPeg, no technology rows, relation update or
     * expression follow. The data's own name and entity serve as logical name and referenced
     * entity, and the function's result, possibly -1, is returned.
     */
    public int addColumnField(final KPIDefinition data) throws VMMException {
    	if (data == null) {
    	    throw new VMMException("DictionnaryServiceImpl.addColumnField - the specified data value is null");
    	}
        return insertColumnDefinition(resolveTechPack(data), data, data.getName(), data.getEntity());
    }

    /**
     * Accepts only ExpressionData instances. When ignoreStandardExpressions is set and the name is
     * a standard expression, it returns -1 without writing anything. Otherwise it inserts the
     * expression under the resolved tech pack, adds one technology row per technology, queues the
     * expression for compileExpressions and returns the new field id.
     */
    public int addExpressionField(final KPIDefinition data, final boolean ignoreStandardExpressions)
    throws VMMException {
    	if (data == null) {
    	    throw new VMMException("DictionnaryServiceImpl.addExpressionField - the specified data value is null");
    	}
    	if (!(data instanceof ExpressionData)) {
    	    throw new VMMException("DictionnaryServiceImpl.addExpressionField - the specified data must implement ExpressionData:" + data.getClass());
    	}
    	final ExpressionData expression = (ExpressionData)data;
    	if (ignoreStandardExpressions && ExpressionData.isStandardExpression(expression.getFullName())) {
    	    return -1;
    	}
    	int fieldId = doInsertExpression(resolveTechPack(data), expression);
    	final String[] techs = expression.getTechs();
    	for (int i = 0; i < techs.length; i++) {
    	    insertFieldToTechnologyMapping(data.getEntity(), expression.getFullName(), fieldId, techs[i]);
    	}
    	// Queued only after every insert for it succeeded, so an expression whose insert failed
    	// never reaches compilation.
    	expressionManager.addExpression(expression);
    	return fieldId;
    }

    private void addExpressionFields(final ExpressionData[] fields, final boolean ignoreStandardExpressions) throws VMMException{
    	for (int i = 0; i < fields.length; i++) {
    	    addExpressionField(fields[i], ignoreStandardExpressions);
    	}
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#compileExpressions()
     */
    @Override
	public void compileExpressions()
    throws CompilationException, DBAnalysisException, VMMException {
        // Compiles every expression queued since the last compile;
        // ExpressionManager.compileExpressions decides which errors are fatal.
        expressionManager.compileExpressions();
    }


    // Network related methods
    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#addEntityTables(com.valvalia.pm.vmm.service.spi.dictionary.model.EntityTableData[])
     */
    @Override
	public void addEntityTables(EntityTableData[] tables)
        throws VMMException {
    	// For each entity table: write its dictionary row, record its FDN attribute through the
    	// network package, register it with the TableManager, create its daily, weekly and monthly
    	// busy-hour tables, and, when entities were registered for its name and standard fields
    	// are on, add the tech-ID and vendor-ID attribute columns to the relation.
    	logger.debug1("addEntityTables() list size: " + tables.length);
        CallableStatement stmt = null;
        int i=0;
    	try {
    		stmt = conn.prepareCall(UPDATE_ENTITYTABLENAME);
	        EntityTableData data;
            for (i=0; i < tables.length; i++) {
                data = tables[i];
                String ncName = data.getName();
                String entityName = data.getEntity();
                //add dictionary info for table
                addDictionaryTable(data);

                setParameter(stmt, 1, "pTableName", ncName);
                setParameter(stmt, 2, "pFdnAttr", data.getPrimaryKey());
                executeStatement(stmt);

                tableManager.addEntityTable(tables[i]);

                addBusyHourTables(tables[i]);

                // The map lookup uses the name as given, whereas registerEntity stores upper-cased
                // table names, so only an upper-case table name finds its registered entities.
                if (ncEntityTableMap.get(ncName) != null ) {
                	if (addStandardFields) {
                		tableManager.addAttributeToRelation(AttributeData.getTechIDColumn(entityName, ncName));
		                tableManager.addAttributeToRelation(AttributeData.getVendorIDColumn(entityName, ncName));
		            }
                }
            }
			stmt.close();
        } catch (SQLException ex) {
        	// Only SQL errors land here, wrapped as EntityTableCreationException naming the table
        	// at the current index; VMMExceptions from the dictionary insert or the busy-hour step
        	// pass through unwrapped.
        	logger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[]{new Integer(ex.getErrorCode()), ex.getMessage(), UPDATE_ENTITYTABLENAME});
            throw new EntityTableCreationException(ex, i < tables.length ? tables[i] : null);
		} finally {
			WmSqlUtil.closeStatement(stmt);
        }
    }

    /**
     * Writes only the dictionary rows for the daily, weekly and monthly entity busy-hour tables,
     * named with the extra suffix, and does not register them with the TableManager. Tables
     * already in wmd_dict_table are skipped, so a repeated call writes nothing for them.
     */
    public void addEntityBusyHourDictionaryTables(final EntityTableData entityTableData, final String suffixExtension)
		throws VMMException {
    	final Rate[] bhRates = new Rate[] {Rate.daily, Rate.weekly, Rate.monthly};
    	for (int i = 0; i < bhRates.length; i++) {
    	    final Rate rate = bhRates[i];
	        final EntityBusyHourTableData entityBusyHourTableData = new EntityBusyHourTableData(entityTableData, rate, suffixExtension);
	        if (!isTableInstalled(entityBusyHourTableData.getName())) {
	            addDictionaryTable(entityBusyHourTableData);
	        } else if(logger.isDebug1On()) {
	        	logger.debug1("Skipping creation of Entity BH table " + entityBusyHourTableData.getName() + " since it already exists");
	        }
	    }
	}

    /**
     * Creates the daily, weekly and monthly busy-hour variants of an entity table, each in the
     * dictionary and in the TableManager; a variant already in wmd_dict_table is skipped entirely,
     * TableManager registration included.
     */
    public void addBusyHourTables(final EntityTableData entityTableData)
		throws VMMException {
    	final Rate[] bhRates = new Rate[] {Rate.daily, Rate.weekly, Rate.monthly};
    	for (int i = 0; i < bhRates.length; i++) {
            final Rate itRate = bhRates[i];
	        final EntityBusyHourTableData entityBusyHourTableData = new EntityBusyHourTableData(entityTableData, itRate);
	        if (isTableInstalled(entityBusyHourTableData.getName())) {
                logger.debug1("Skipping creation of Entity BH table " + entityBusyHourTableData.getName() + " since it already exists");
            } else {
	            addDictionaryTable(entityBusyHourTableData);
	            tableManager.addEntityBusyHourTable(entityBusyHourTableData);
	        }
	    }
	}

    /**
     * Traffic-table counterpart of the method above, with the same skip rule for variants already
     * in the dictionary.
     */
    private void addBusyHourTables(final TrafficTableData data)
		throws VMMException {
    	final Rate[] bhRates = new Rate[] {Rate.daily, Rate.weekly, Rate.monthly};
    	for (int i = 0; i < bhRates.length; i++) {
    	    final Rate itRate = bhRates[i];
	        final TrafficBusyHourTableData trafficBusyHourTableData = new TrafficBusyHourTableData(data, itRate);
	        if (isTableInstalled(trafficBusyHourTableData.getName())) {
	        	logger.debug1("Skipping creation of Traffic BH table " + trafficBusyHourTableData.getName() + " since it already exists");
	        } else {
	            addDictionaryTable(trafficBusyHourTableData);
	            tableManager.addTrafficBusyHourTable(trafficBusyHourTableData);
	        }
	    }
	}

    @Override
	public void addTrafficTables(final TrafficTableData[] tables)
    throws VMMException {

		// Per traffic table: dictionary row, secondary keys, load-table update, TableManager
		// registration, then busy-hour tables. The first two run outside the try, so their
		// VMMExceptions propagate unchanged; any failure stops the loop with earlier tables
		// already processed.
		String name = null;
        for (int i = 0; i < tables.length; i++) {
            name = tables[i].getName();
            logger.debug1("addTrafficTables() adding traffic table: " + name);
            CallableStatement stmt = null;
	        //add dictionary info for table
	        addDictionaryTable(tables[i]);
	        logger.debug1("Secondary Size: " + tables[i].getSecondaryTableKeyData().size());
	        addSecondaryKey(tables[i].getSecondaryTableKeyData());
            try {
                stmt = conn.prepareCall(UPDATE_WML_LOAD);
                stmt.setString(1, name);
                stmt.setString(2, tables[i].getPrimaryKey());
                // All four load-table flags are sent as 'Y' for every traffic table.
                stmt.setString(3, "Y");
                stmt.setString(4, "Y");
                stmt.setString(5, "Y");
                stmt.setString(6, "Y");
                stmt.execute();
                stmt.close();

                tableManager.addTrafficTable(tables[i]);

                addBusyHourTables(tables[i]);

            } catch (SQLException e) {
            	ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[]{new Integer(e.getErrorCode()), e.getMessage(), UPDATE_WML_LOAD, name});
                throw new VMMException(e);
	        } finally {
                WmSqlUtil.closeStatement(stmt);
	        }
        }
    }


    /**
     * Inserts one row into the table dictionary. The tech pack comes from the current module when
     * one is set and from the table data otherwise, parameter 6 is always 0 and the time-series
     * flag is sent as 'Y' or 'N'. SQL errors are logged with the table data and rethrown as
     * VMMException.
     */
    private void addDictionaryTable(final TableData data) throws VMMException {
        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall(ADD_TABLE);

            setParameter(stmt, 1, "ptp_id", ((tpModuleInfo == null) ? data.getTechPack(): tpModuleInfo.getID()));
            setParameter(stmt, 2, "pName", data.getName() );
            setParameter(stmt, 3, "pFileType", data.getFileType());
            setParameter(stmt, 4, "pEntityName", data.getEntity());
            setParameter(stmt, 5, "pTimeSeries", data.isTimeSeries() ? "Y" : "N");
            stmt.setInt(6,0);
            setParameter(stmt, 7, "pFrequency", data.getFrequency());
            setParameter(stmt, 8, "pMoClass", data.getManagedObjectClass());
            setParameter(stmt, 9, "pActivateScenario", data.getActivateScenario());

            executeStatement(stmt);
        } catch (SQLException e) {
        	ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[]{new Integer(e.getErrorCode()), e.getMessage(), ADD_TABLE, data});
            throw new VMMException(e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#insertSummaryTable(com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData)
     */
    @Override
	public void insertSummaryTable(final SummaryTableData data) throws VMMException {
        // Chooses the insert by the table's origin: user-defined first, then built from raw
        // traffic data, else built from another summary, so a table marked both user-defined and
        // raw takes the user-defined path. Its secondary keys are written afterwards whichever
        // path ran.
        if (data == null) {
            throw new VMMException("DictionaryServiceImpl.insertSummaryTable - the specified data is null");
        }
        if (data.isUserDefined()) {
            insertUserDefinedSummaryTable(data);
        } else if (data.isFromRawSource()) {
            insertSummaryTableFromTrafficTable(data);
        } else {
            insertSummaryTableFromSummaryTable(data);
        }
        addSecondaryKey(data.getSecondaryTableKeyData());
	}

    /**
     * Registers the summary with its entity, its primary key as instance column and the truncation
     * code of its summary type; the tech pack follows resolveTechPack, so a missing one needs a
     * current module.
     */
    private void insertUserDefinedSummaryTable(final SummaryTableData data)
    throws VMMException {
        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall(ADD_USER_DEFINED_SUMMARY_TABLE);
            setParameter(stmt, 1, "ptp_id", resolveTechPack(data));
            setParameter(stmt, 2, "entity_name", data.getEntity() );
            setParameter(stmt, 3, "summary_table", data.getTableName());
            setParameter(stmt, 4, "instance_column", data.getPrimaryKey());
            setParameter(stmt, 5, "ptrunccode", data.getSummaryType().getTruncCode());
            executeStatement(stmt);
        } catch (Exception e) {
            String errorMessage = "Unable to insert summary table entry in the dictionary: " + data + " . Reason: " + e.getMessage();
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

    /**
     * Registers a summary fed directly by the traffic table named in the data, with the truncation
     * code of its summary type.
     */
    private void insertSummaryTableFromTrafficTable(final SummaryTableData data)
    throws VMMException {
        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall(ADD_SUMMARY_TABLE_FROM_TRAFFIC_TABLE);
            setParameter(stmt, 1, "ptp_id", resolveTechPack(data));
            setParameter(stmt, 2, "psummarytable", data.getTableName() );
            setParameter(stmt, 3, "ptraffictable", data.getTrafficTable());
            setParameter(stmt, 4, "ptrunccode", data.getSummaryType().getTruncCode());
            executeStatement(stmt);
        } catch (Exception e) {
            String errorMessage = "Unable to insert summary table entry in the dictionary: " + data + " . Reason: " + e.getMessage();
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

    /**
     * Writes the keys in iteration order under one given table name, numbering the field order 1,
     * 2, 3 and so on; a fresh call is prepared and closed for each key. The first failing key
     * stops the loop, and the keys before it have already been written.
     */
    public void addSummarySecondaryKey(final Collection secondaryKeys, final String tableName) throws VMMException {
        Iterator it = secondaryKeys.iterator();
        int i = 0;
        CallableStatement stmt = null;
        while(it.hasNext()) {
            SecondaryTableKeyData data = (SecondaryTableKeyData)it.next();

            try {
                i++;
                stmt = conn.prepareCall(ADD_SECONDARY_KEY);
                setParameter(stmt, 1, "ptablename", tableName);
                setParameter(stmt, 2, "pfieldorder", i);
                setParameter(stmt, 3, "pfieldname", data.getSecondaryKeyName());
                setParameter(stmt, 4, "pentityname", data.getEntityName());
                setParameter(stmt, 5, "pdatatype", data.getDataType());
                setParameter(stmt, 6, "plength", data.getLength().intValue());
                executeStatement(stmt);

            } catch (SQLException e) {
                ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[]{new Integer(e.getErrorCode()), e.getMessage(), ADD_SECONDARY_KEY, data});
                throw new VMMException(e);
            } finally {
                WmSqlUtil.closeStatement(stmt);
            }
        }
    }

    /**
     * Registers a summary derived from another summary; the traffic table is derived from the
     * source summary's name, so a source 'CELL_DSM' sends 'CELL_TAB'.
     */
    private void insertSummaryTableFromSummaryTable(final SummaryTableData data)
    throws VMMException {
        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall(ADD_SUMMARY_TABLE_FROM_SUMMARY_TABLE);
            setParameter(stmt, 1, "ptp_id", resolveTechPack(data));
            setParameter(stmt, 2, "psummarytable", data.getTableName() );
            setParameter(stmt, 3, "psourcesummary", data.getSource() );
            setParameter(stmt, 4, "ptraffictable", extractSourceTrafficTable(data.getSource()) );
            setParameter(stmt, 5, "ptrunccode", data.getSummaryType().getTruncCode());
            executeStatement(stmt);
        } catch (Exception e) {
            String errorMessage = "Unable to insert summary table entry in the dictionary: " + data + " . Reason: " + e.getMessage();
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

    /**
     * Links a summary column to its source peg: summary table and entity names are resolved to ids
     * through the cache, and the peg's id, set when its column was inserted, is the summary field
     * id. Both ids start at -1 so the error message shows which lookup had not completed.
     */
    @Override
	public void insertSummaryPeg(final SummaryPegData data) throws NullPointerException, VMMException  {
        if (data == null) {
            throw new NullPointerException("DictionaryServiceImpl.insertSummaryPeg: the specified data value cannot be null");
        }
        CallableStatement stmt = null;
        if (logger.isDebug1On()) {
            logger.debug1("inserting dependency between summary peg=" + data.getFullName() +
                " (id=" + data.getId() + ") and source=" + data.getSourcePeg() +
                " and table=" + data.getTable());
        }
        int summaryTableId = -1;
        int entityId = -1;
        try {
            summaryTableId = dictionaryCache.getTableID(data.getTable());
            entityId = dictionaryCache.getEntityID(data.getEntity());
            stmt = conn.prepareCall(ADD_SUMMARY_PEG);
            setParameter(stmt, 1, "psummarytable_id", summaryTableId);
            setParameter(stmt, 2, "pentity_id", entityId );
            setParameter(stmt, 3, "psourcepeg", data.getSourcePeg());
            setParameter(stmt, 4, "psummarypeg", data.getFullName());
            setParameter(stmt, 5, "psummary_field_id", data.getId());
            executeStatement(stmt);
        } catch (Exception e) {
            String errorMessage = "Unable to insert summary peg in the dictionary: "
                + "name=" + data.getFullName()
                + ", id=" + data.getId()
                + ", entity=" + data.getEntity()
                + ", entity_id=" + entityId
                + ", source field=" + data.getSourcePeg()
                + ", summary table=" + data.getTable()
                + ", summary table id=" + summaryTableId
                + ". Reason:" + e.getMessage();
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

    /**
     * Counts summary-column rows whose target is the field with this '&'-prefixed name on this
     * entity, so 'Drops' is searched as '&Drops'; a count above zero means a dependency exists. A
     * null argument raises NullPointerException rather than VMMException.
     */
    @Override
	public boolean summaryDependencyExists(final SummaryPegData data) throws VMMException  {
        if (data == null) {
            throw new NullPointerException(getClass() + "#summaryDependencyExists: the specified summary peg value cannot be null");
        }


        int count = 0;
        String fieldName = data.getFullName();
        if (!fieldName.startsWith("&")) {
            fieldName = new StringBuffer(fieldName.length()+1).append("&").append(fieldName).toString();
        }
        String sql = new StringBuffer(100)
            .append(" SELECT COUNT(*) FROM wmd_summary_column, wmd_dict_name , wmn_entity ")
            .append(" WHERE wmd_dict_name.name = ?")
            .append(" AND wmn_entity.entity_name = ?")
            .append(" ANd wmd_dict_name.entity_id = wmn_entity.entity_id ")
            .append("ANd wmd_summary_column.target_field_id = wmd_dict_name.field_id")
            .toString();
        try {
            count = countRows(sql, new String[] {fieldName, data.getEntity()});
        } catch (SQLException e) {
        	String error = "Unable to check summary dependency for kpi " +
        	    data.getFullName() +
        	    ". Reason: " + e.getMessage();
        	logger.debug4(error, e);
            throw new VMMException(error, e);
        }
        if (logger.isDebug1On()) {
            logger.debug1("found " + count + " summary column dependencies for field:" +
                " name=" + fieldName +
                ", entity=" + data.getEntity() +
                " (sql=" + sql + ")");
        }
        return count != 0;
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#getSecondaryKeys(java.lang.String, java.lang.String)
     */
    @Override
	public List getSecondaryKeys(final String sourceTable, final String targetTable)
        throws VMMException {
        // Reads the secondary keys of sourceTable but labels each key with targetTable, so that
        // passing the list to addSecondaryKey writes them under the target. Cursor column 1 is not
        // read; columns 2 to 5 give entity, length, data type and key name. Only a null or empty
        // source name is rejected; targetTable may be null.
        if (sourceTable == null || sourceTable.length() == 0) {
            throw new VMMException("DictionaryServiceImpl.getSecondaryKeys: the specified table cannot be null or empty");
        }
        CallableStatement statement = null;
        ResultSet rs = null;
        final List secondaryKeys = new ArrayList();
        try {
            statement = conn.prepareCall(GET_SECONDARY_KEYS);
            statement.setString(1, sourceTable);
            statement.registerOutParameter(2, OracleTypes.CURSOR);
            statement.execute();
            rs = (ResultSet) statement.getObject(2);
            while(rs.next()) {
                final SecondaryTableKeyData secondaryKey = new SecondaryTableKeyData();
                secondaryKey.setTableName(targetTable);
                secondaryKey.setEntityName(rs.getString(2));
                secondaryKey.setLength(new Integer(rs.getInt(3)));
                secondaryKey.setDataType(rs.getString(4));
                secondaryKey.setSecondaryKeyName(rs.getString(5));
                secondaryKeys.add(secondaryKey);
            }
        } catch(Exception e) {
            String errorMessage = new StringBuilder()
                .append("Unable to retrieve secondary keys for table: ")
                .append(sourceTable)
                .append(" (statement=")
                .append(GET_SECONDARY_KEYS)
                .append(") Reason: ")
                .append(e.getMessage())
                .toString();
            if (rs != null && statement != null) {
                WmSqlUtil.close(rs, statement);
            }
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.close(rs, statement);
        }
        return secondaryKeys;
    }

	/**
	 * Unlike addSummarySecondaryKey, this version takes the table name from each key. In both, a
	 * null length throws.
	 */
	public void addSecondaryKey(final Collection secondaryKeys) throws VMMException {
        // Field order restarts at 1 on every call, so the keys of one table must arrive in a
        // single collection to be numbered 1, 2, 3 in sequence.
        Iterator it = secondaryKeys.iterator();
        int i = 0;
        CallableStatement stmt = null;
        while(it.hasNext()) {
            SecondaryTableKeyData data = (SecondaryTableKeyData)it.next();

            try {
                i++;
                stmt = conn.prepareCall(ADD_SECONDARY_KEY);
                setParameter(stmt, 1, "ptablename", data.getTableName());
                setParameter(stmt, 2, "pfieldorder", i);
                setParameter(stmt, 3, "pfieldname", data.getSecondaryKeyName());
                setParameter(stmt, 4, "pentityname", data.getEntityName());
                setParameter(stmt, 5, "pdatatype", data.getDataType());
                setParameter(stmt, 6, "plength", data.getLength().intValue());
                executeStatement(stmt);

            } catch (SQLException e) {
            	ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[]{new Integer(e.getErrorCode()), e.getMessage(), ADD_SECONDARY_KEY, data});
                throw new VMMException(e);
            } finally {
                WmSqlUtil.closeStatement(stmt);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#addSummaryTables(com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData[])
     */
    @Override
	public void addSummaryTables(SummaryTableData[] tables)
    throws VMMException {
        // For each summary: write its dictionary entry, let the TableManager build it and return
        // its columns, then create those columns as pegs and link each to its source. Any
        // VMMException is wrapped in SummaryTableCreationException naming the table in progress;
        // data is assigned before any work in the loop, so it is set whenever this catch runs.
        SummaryTableData data = null;
        try {
            int i = 0;
            for (i = 0; i < tables.length; i++) {
                data = tables[i];
                insertSummaryTable(data);
                SummaryPegData[] summaryPegs = tableManager.addSummaryTable(data);
                addSummaryCounters(summaryPegs);
            }
        } catch (VMMException ex) {
            String errorMessage = "Unable to add summary table: " + data.getName() + ". Reason: " + ex.getMessage();
            logger.debug4(errorMessage, ex);
            throw new SummaryTableCreationException(ex, data);
        }
    }

    /**
     * Reads table_id for an exact table name straight from wmd_dict_table; -1 marks 'not found'
     * and is turned into VMMException.
     */
    private int getTableId(final String name)
        throws VMMException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        final String sql = new StringBuffer(100)
            .append("SELECT table_id ")
            .append("FROM wmd_dict_table ")
            .append("WHERE table_name = ? ")
            .toString();
        int tableId = -1;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            if (rs.next()) {
                tableId = rs.getInt(1);
            }
        } catch (Exception e) {
            String errorMessage = "Unable to retrieve id for techpack: " + name + " (query=" + sql + ") Reason: " + e.getMessage();
            throw new VMMException(errorMessage, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    //ignore
                }
            }
            WmSqlUtil.closeStatement(stmt);
        }
        if (tableId == -1) {
            throw new VMMException(getClass() + "#getTableId: no table id found for name: " + name + " (sql=" + sql + ")");
        }
        return tableId;
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#deleteSummaryTable(java.lang.String)
     */
    @Override
	public void deleteSummaryTable(final String tableName)
    throws VMMException {
        // Null or empty names are rejected, and a name without a dictionary entry returns
        // silently; otherwise the table id is looked up and the definition is deleted by id.
        if (tableName == null ||  tableName.length() == 0) {
            throw new VMMException(getClass() + "#deleteSummaryTable: the specified table name cannot be null or empty");
        }
        if (!summaryEntryExists(tableName)) {
            if (logger.isDebug1On()) {
                logger.debug1("No dictionary entry found for table: " + tableName + ". Nothing to delete...");
            }
            return;
        }
        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall(DELETE_SUMMARY_TABLE);
            setParameter(stmt, 1, "table_id", this.getTableId(tableName));
            executeStatement(stmt);
            stmt.close();
        } catch (Exception e) {
            String errorMessage = "Unable to delete the summary table " +
                tableName + " from the dictionary: " + e.getMessage();
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
        if (logger.isDebug1On()) {
            logger.debug1("deleted summary table: " + tableName);
        }
    }


    /**
     * First creates every summary peg as a field (column, relation, expression), then links each
     * to its source column; the links need the field ids stored on the pegs during the first pass.
     */
    private void addSummaryCounters(final SummaryPegData[] summaryPegs) throws VMMException {
       addPegs(summaryPegs);

        for (int i = 0; i < summaryPegs.length; i++) {
            insertSummaryPeg(summaryPegs[i]);
        }
    }

    /**
     * Column-side names carry a leading '&', so full name 'Drops' becomes '&Drops'; an existing
     * prefix is not checked for.
     */
    public String getPegName(FieldData data) throws VMMException {
        return "&" + data.getFullName();
    }

    /**
     * Binds the 14 shared field attributes at positions startPos to startPos+13 and returns the
     * last position used, so callers continue at the return value plus 1; with startPos 5 it fills
     * 5 to 18 and returns 18. Field access is always 'S', startPos+6 is always 1 and the weight
     * field is always null.
     */
    private int addDataToStatement(final CallableStatement stmt,
        final FieldData data,
        final int startPos)
    throws SQLException {
        setParameter(stmt, startPos, "entity_name", data.getEntity());
        setParameter(stmt, startPos + 1, "datatype", data.getDataType().toString());
        setParameter(stmt, startPos + 2, "field_access", "S");
        setParameter(stmt, startPos + 3, "field_description", data.getDescription());
        setParameter(stmt, startPos + 4, "field_aggregator", data.getAggregator());
        setParameter(stmt, startPos + 5, "datasource_name", data.getDataSource());
        stmt.setInt(startPos + 6, 1);
        setParameter(stmt, startPos + 7, "group_short_name", data.getGroup());
        setParameter(stmt, startPos + 8, "weight_field_id", null);
        setParameter(stmt, startPos + 9, "report_header", data.getHeader());
        setParameter(stmt, startPos + 10, "report_header2", data.getHeader2());
        stmt.setInt(startPos + 11, data.getColour());
        stmt.setInt(startPos + 12, data.getFontStyleMask());
        // A vendor id is resolved only for a real vendor name; null, blank or 'Neutral' in any
        // case is sent as SQL NULL.
        if (!(data.getVendor()==null) && !(data.getVendor().trim().length()==0) && !data.getVendor().equalsIgnoreCase("Neutral")) {
            stmt.setInt(startPos + 13, dictionaryCache.getVendorID(data.getVendor()));
        } else {
          stmt.setNull(startPos + 13, java.sql.Types.INTEGER);
        }

        return startPos + 13;
    }


    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#addStandardExpressions(com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityData[])
     */
    @Override
	public void addStandardExpressions(final CreateEntityData[] entities) throws VMMException {
    	// Does nothing when standard fields are off. For each entity except 'Root' in any case it
    	// adds three standard expressions (number of hours, number of days, RGR), so n non-root
    	// entities give 3n expressions, inserted without the standard-name skip.
    	if (!addStandardFields) {
    	    return;
    	}
    	final ArrayList expressions = new ArrayList();
    	for (int i = 0; i < entities.length; i++) {
    	    final String entity = entities[i].getName();
    	    if (!entity.equalsIgnoreCase("Root")) {
    	        expressions.add(ExpressionData.getNumHoursExpression(entity));
    	        expressions.add(ExpressionData.getNumDaysExpression(entity));
    	        expressions.add(ExpressionData.getRGRExpression(entity));
    	    }
    	}
    	ExpressionData[] ret = new ExpressionData[expressions.size()];
    	expressions.toArray(ret);
    	addExpressionFields(ret, false);
    }

    /**
     * Inner, non-static class so it can use the outer connection, logger and vendorId; it holds
     * the queued expressions between their insert and compilation.
     */
    private class ExpressionManager {

    	private final List fields = new ArrayList();

    	public void addExpression(final ExpressionData field) {
    	    fields.add(field);
    	}
        /**
         * Builds one WmCalcField per queued expression, resolving its entity through a
         * KPICacheDictionary and passing the current vendorId, then loads them all through
         * KPIMappingServiceImpl, which returns a map of failing fields to messages. Each error is
         * logged, but only errors keyed by one of the submitted fields make the compile fail. The
         * queue is cleared once the load has returned; if building or loading throws, the queue is
         * kept.
         */
        void compileExpressions()
	        throws CompilationException, VMMException  {

	            WmCalcField expr[] = new WmCalcField[fields.size()];
	            KPICacheDictionary dictionary = null;
	            try {
	                dictionary = new KPICacheDictionary(conn);
	                Iterator iter = fields.iterator();
	                for (int i = 0; i < fields.size(); i++) {
	                    final ExpressionData field = (ExpressionData) iter.next();
	                    final WmEntity entity = dictionary.findEntity(field.getEntity());
	                    final AggregationType aggr = AggregationType.make(field.getAggregator());
	                    expr[i] = new WmCalcField(field.getFullName(),  entity, field.getCalcSource(), aggr, vendorId);
	                    expr[i].setFieldId(field.getInternalFieldID());
	                }
	            } catch (WmDictionaryException ex) {
	                throw new CompilationException(ex);
	            } finally {
	                // The cache dictionary is released from the connection even when entity
	                // resolution fails.
	                if (dictionary != null) {
	                    dictionary.clearConnection();
	                }
	            }

	            HashMap errors;
	            try {
	                KPIMappingServiceImpl service = new KPIMappingServiceImpl(conn);
	                errors = service.load(conn, expr, false);
	            } catch (com.watchmark.common.exception.LocalizedException ex) {
	            	logger.debug1(ex.getStackTrace());
	                throw new RuntimeException(ex);
	            }

	            // The submitted fields, used to tell their errors from any others the load
	            // reports.
	            HashSet fieldLookup = new HashSet();
	            fieldLookup.addAll(Arrays.asList(expr));

	            Iterator it = errors.entrySet().iterator();
	            Map.Entry ent;
	            boolean fatal = false;
	            while (it.hasNext()) {
	                ent = (Map.Entry)it.next();
	                if (fieldLookup.contains(ent.getKey())) {
	                    fatal = true;
	                	logger.debug1(((WmCalcField)ent.getKey()).descriptiveString() + " = " + ent.getValue());
	                } else {
	                	logger.debug1(((WmCalcField)ent.getKey()).descriptiveString() + " = " + ent.getValue());
	                }
	            }
	            // Cleared before the throw, so a failed batch is not retried by the next compile.
	            fields.clear();
	            if (fatal) {
	                throw new CompilationException();
	            }
        }
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#registerEntity(com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityData)
     */
    @Override
	public void registerEntity(final CreateEntityData data)
	throws VMMException {
        // Records which entities live in which network table: the entity is stored under its
        // upper-cased name and added to the set of the upper-cased table name; an entity without a
        // table is only logged. If an FDN attribute is already known for the table, the table is
        // registered at once through addEntityTables, which then finds this entity in the map and
        // can add the standard ID columns.
        String entityName = data.getName().toUpperCase();
        String ncName = data.getTable();
        ctlogger.debug1("registerEntity() entity: "+entityName+ " table "+ ncName);
        if (ncName == null) {
            return;
        }
        ncName = ncName.toUpperCase();
        entityNCTableMap.put(entityName, data);
        HashMap eset = (HashMap) ncEntityTableMap.get(ncName);
        if (eset == null) {
            eset = new HashMap(1);
            ncEntityTableMap.put(ncName, eset);
        }
        // A second entity on the same table joins the same inner map; registering an entity name
        // again replaces its earlier data.
        eset.put(entityName, data);

        String fdn = (String) ncFDNAttr.get(ncName);
        if (fdn != null) {
            EntityTableData tableData = new EntityTableData();
            tableData.setName(ncName);
            tableData.setPrimaryKey(fdn);
            addEntityTables(new EntityTableData[]{tableData});
		}
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#deleteFields()
     */
    @Override
	public void deleteFields(TPModuleInfo tpModuleInfo)
    throws DeleteFieldException {

    	// Deletes every field of the given module by its id in one procedure call; SQL errors
    	// become DeleteFieldException.
    	CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall(DELETE_FIELDS );
            stmt.setInt(1, tpModuleInfo.getID());
            executeStatement(stmt);

        } catch (SQLException ex) {
            throw new DeleteFieldException(ex);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#deleteFields(java.lang.String)
     */
    @Override
	public void deleteFields(String tableName)
    throws VMMException {
        // Returns silently when the table has no dictionary entry; otherwise deletes the summary's
        // fields for the table and for the group that SummaryTableData extracts from its name.
        if (!summaryEntryExists(tableName)) {
            if (logger.isDebug1On()) {
                logger.debug1("No dictionary entry found for table: " + tableName + ". No fields to delete...");
            }
            return;
        }
        final String tableGroup = SummaryTableData.extractGroup(tableName);
        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall(DELETE_SUMMARY_FIELDS );
            stmt.setString(1, tableName);
            stmt.setString(2, tableGroup);
            executeStatement(stmt);
        } catch(Exception e) {
            String errorMessage = "Unable to delete fields for table: " + tableName + ". Reason: " + e.getMessage();
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
        if (logger.isDebug1On()) {
            logger.debug1("all fields deleted for summary table: " + tableName + " in group: " + tableGroup);
        }
    }

    @Override
	public void deleteFieldsList(String tableName, String fields)
    throws VMMException {
        // Same guard as deleteFields(String). fields holds one entity and field pair split at the
        // first dot only, so 'CELL.a.b' gives entity 'CELL' and field 'a.b'; a value without a dot
        // throws ArrayIndexOutOfBoundsException before any call.
        if (!summaryEntryExists(tableName)) {
            if (logger.isDebug1On()) {
                logger.debug1("No dictionary entry found for table: " + tableName + ". No fields to delete...");
            }
            return;
        }
        final String tableGroup = SummaryTableData.extractGroup(tableName);
        // split into entity name and field name at the first dot
        String[] names = fields.split("\\.",2);
        String entityName = names[0];
        String fieldName = names[1];
        fieldName = "'%"+fieldName+"'";

        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall(DELETE_SUMMARY_FIELDS_LIST );
            stmt.setString(1, tableName);
            stmt.setString(2, tableGroup);
            stmt.setString(3, fieldName);
            stmt.setString(4, entityName);
            executeStatement(stmt);
        } catch(Exception e) {
            String errorMessage = "Unable to delete fields for table: " + tableName + ". Reason: " + e.getMessage();
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
        if (logger.isDebug1On()) {
            logger.debug1("all fields deleted for summary table: " + tableName + " in group: " + tableGroup);
        }
    }

   /* (non-Javadoc)
    * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#deleteFieldDefinition(long)
    */
   @Override
public void deleteFieldDefinition(long fieldId)
   throws VMMException {

      // Deletes one field definition by id; any failure becomes VMMException carrying the id.
      CallableStatement stmt = null;
       try {
           stmt = conn.prepareCall(DELETE_FIELD_DEFINITION);
           stmt.setLong(1, fieldId);
           executeStatement(stmt);

       } catch(Exception e) {
           String errorMessage = "Unable to delete field definition: " + fieldId + ". Reason: " + e.getMessage();
           throw new VMMException(errorMessage, e);
       } finally {
           WmSqlUtil.closeStatement(stmt);
       }
       if (logger.isDebug1On()) {
           logger.debug1("Field Definition ["+fieldId+"] deleted.");
       }
   }


    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#deleteTables()
     */
    @Override
	public void deleteTables(TPModuleInfo tpModuleInfo)
    throws DeleteTableException {

    	// Deletes every table of the given module by its id; SQL errors become
    	// DeleteTableException.
    	CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall(DELETE_TABLES );
            stmt.setInt(1, tpModuleInfo.getID());
            executeStatement(stmt);

        } catch (SQLException ex) {
            throw new DeleteTableException(ex);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

    public TPModuleInfo getTPModuleInfo() {
        return this.tpModuleInfo;
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#setTPModuleInfo(com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo)
     */
    @Override
	public void setTPModuleInfo(final TPModuleInfo tpModuleInfo) {
        this.tpModuleInfo = tpModuleInfo;
    }

    /**
     * Affects only columns inserted after the change; physical names already stored are not
     * touched.
     */
    public void setUseFieldIdsForColumns(final boolean useFieldIdsForColumns) {
        this.useFieldIdsForColumns = useFieldIdsForColumns;
    }

    /**
     * Public guard around summaryEntryExists that rejects null or empty names before querying.
     */
    @Override
	public boolean summaryExists(String name)
    throws VMMException {
        if (name == null || name.length() == 0) {
            throw new VMMException(getClass() + "#summaryExists - the specified summary name cannot be null or empty");
        }
        return summaryEntryExists(name);
    }

    /**
     * Counts wmd_dict_table rows with exactly this name; the name is bound as given, whereas
     * isTableInstalled upper-cases it first.
     */
    private boolean summaryEntryExists(String tableName)
    throws VMMException {
        final String sql = new StringBuffer(100)
            .append("SELECT COUNT(*) FROM wmd_dict_table where table_name ")
            .append(" = ?")
            .toString();
        try {
            return countRows(sql, new String[] {tableName}) != 0;
        } catch(Exception e) {
            String error = "DictionnaryServiceImpl#summaryEntryExists: unable to check if summary entry exists for: " + tableName +
                ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new VMMException(error, e);
        }
    }

    @Override
	public boolean expressionDefinitionExists(final KPIDefinition data) throws VMMException {
    	// Looks for a field of type 'E' with this name on this entity; a leading '&' is stripped
    	// first because expression names are stored without it.
    	if (data == null) {
    	    throw new VMMException(getClass() + "#expressionDefinitionExists: the specified data value cannot be null");
    	}
    	String fullName = data.getFullName();
    	if (fullName.startsWith("&")) {
    	    fullName = fullName.substring(1);
    	}
    	final String sql = new StringBuffer(100)
    	    .append("SELECT COUNT(*) ")
    	    .append("FROM wmd_dict_name, wmd_field_def, wmn_entity ")
    	    .append("WHERE name = ?")
    	    .append(" AND wmn_entity.entity_name = ?")
    	    .append(" AND wmd_field_def.entity_id = wmn_entity.entity_id ")
    	    .append("AND wmd_field_def.field_id = wmd_dict_name.field_id ")
    	    .append("AND field_type = 'E' ")
    	    .toString();
    	boolean exists = false;
    	try {
    	    exists = countRows(sql, new String[] {fullName, data.getEntity()}) != 0;
    	} catch(Exception e) {
    	    String error = "DictionnaryServiceImpl#expressionDefinitionExists: unable to check if expression definition entry exists for: " + data +
    	        ". Reason: " + e.getMessage();
    	    logger.debug4(error, e);
    	    throw new VMMException(error, e);
    	}
    	if (logger.isDebug1On()) {
    	    logger.debug1("expression definition exists " + exists + " for" +
    	        " entity=" + data.getEntity() +
    	        ", field=" + fullName +
    	        "( sql=" + sql + ")");
    	}
    	return exists;
    }


    @Override
    public boolean columnDefinitionExists(final KPIDefinition data) throws VMMException {
    	// Looks for a field of type 'C' with this name on this entity, adding the '&' prefix when
    	// missing, so 'Drops' is checked as '&Drops'.
    	if (data == null) {
    	    throw new VMMException(getClass() + "#columnDefinitionExists: the specified data value cannot be null");
    	}
    	String fullName = data.getFullName();
    	if (!fullName.startsWith("&")) {
    	    fullName = new StringBuffer(fullName.length()).append("&").append(fullName).toString();
    	}
    	final String sql = new StringBuffer(100)
    	    .append("SELECT COUNT(*) ")
    	    .append("FROM wmd_dict_name, wmd_field_def, wmn_entity ")
    	    .append("WHERE name = ?")
    	    .append(" AND wmn_entity.entity_name = ?")
    	    .append(" AND wmd_field_def.entity_id = wmn_entity.entity_id ")
    	    .append("AND wmd_field_def.field_id = wmd_dict_name.field_id ")
    	    .append("AND field_type = 'C' ")
    	    .toString();
    	boolean exists = false;
    	try {
    	    exists = countRows(sql, new String[] {fullName, data.getEntity()}) != 0;
    	} catch(Exception e) {
    	    String error = "DictionnaryServiceImpl#columnDefinitionExists: unable to check if column definition entry exists for: " + data +
    	        ". Reason: " + e.getMessage();
    	    logger.debug4(error, e);
    	    throw new VMMException(error, e);
    	}
    	if (logger.isDebug1On()) {
    	    logger.debug1("column definition exists " + exists + " for" +
    	        " entity=" + data.getEntity() +
    	        ", field=" + fullName +
    	        "( sql=" + sql + ")");
    	}
    	return exists;
    }



    @Override
	public boolean fieldDefinitionExists(final KPIDefinition data) throws VMMException {
        // Matches by identity rather than name: any field mapping whose UUID equals the
        // upper-cased value and whose field-group short name matches. The entity takes no part in
        // this test.
        if (data == null) {
            throw new VMMException(getClass() + "#columnDefinitionExists: the specified data value cannot be null");
        }
        String sql = new StringBuffer(100)
            .append("SELECT COUNT(*) ")
            .append("FROM vmm_tp_field_mapping, wmd_field_def, wmd_field_group ")
            .append("WHERE vmm_tp_field_mapping.uuid = UPPER(? ) ")
            .append("AND wmd_field_def.field_id = vmm_tp_field_mapping.field_id ")
            .append("AND vmm_tp_field_mapping.field_group_id = wmd_field_group.FIELD_GROUP_ID ")
            .append("AND wmd_field_group.FIELD_GROUP_SHORT = ?")
            .toString();
        try {
            return countRows(sql, new String[] {data.getUUID(), data.getGroup()}) != 0;
        } catch(Exception e) {
            String error = "DictionnaryServiceImpl#fieldDefinitionExists: unable to check if field definition entry exists for: fullname=" +
                data.getFullName() +
                ", uuid=" + data.getUUID() +
                ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new VMMException(error, e);
        }
    }

    @Override
    public boolean fieldDefinitionExistsInTPModule(final TPModuleIdentifier tpModuleIdentifier, final FieldData data) throws VMMException {

        // Uses the standard-field query for fields without a UUID, matched by table, and the UUID
        // query otherwise; parameters 2 to 6 are bound the same way for both. Returns true when
        // the count is above zero, and the statement comes from getConnection() rather than conn.
        if (data == null) {
            throw new VMMException(getClass() + ".fieldDefinitionExistsInTPModule: the specified data value cannot be null");
        }

        PreparedStatement ps = null;
        ResultSet r = null;
        int count;

        try {

            if (data.isNonUUIDField()) {
                ps = getConnection().prepareStatement(LOOKUP_STD_FIELD_IN_TPMODULE);
                ps.setString(1, data.getTable());
            } else {
                ps = getConnection().prepareStatement(LOOKUP_FIELD_IN_TPMODULE);
                ps.setString(1, data.getUUID());
            }

            ps.setString(2, data.getEntity());
            ps.setString(3, data.getGroup());
            ps.setString(4, data.getType());
            ps.setString(5, tpModuleIdentifier.getName());
            ps.setString(6, tpModuleIdentifier.getRelease());

            r = ps.executeQuery();
            count = 0;
            if (r.next()) {
                count = r.getInt(1);
            }

        } catch (Exception e) {
            final String error = "DictionnaryServiceImpl.fieldDefinitionExistsInTPModule: unable to check if field definition entry exists for: fullname=" +
                data.getFullName() +
                ", uuid=" + data.getUUID() +
                ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new VMMException(error, e);
        } finally {
            WmSqlUtil.close(r);
            WmSqlUtil.close(ps);
        }

        return count > 0;
    }

    @Override
	public String retrieveSummaryName(final KPIDefinition def) throws VMMException {
        // Finds the table holding the field by two routes joined with UNION: a dictionary field
        // whose name is LIKE the '&'-prefixed full name, or a column definition reached through
        // the field's UUID and group. The first table name returned wins and none at all throws
        // VMMException. The name is bound as a LIKE pattern, so a '%' or '_' in it acts as a
        // wildcard.
        if (def == null) {
            throw new VMMException(getClass() + "#retrieveSummaryName: the specified kpi definition object cannot be null");
        }
        String kpiName = def.getFullName();
        if (!kpiName.startsWith("&")) {
            kpiName =new StringBuffer(kpiName.length() + 1).append("&").append(kpiName).toString();
        }

         String sql = new StringBuffer(300)
             .append("SELEcT table_name ")
             .append("FROM wmd_dict_table, wmd_dict_field ")
             .append("WHERE ")
             .append("wmd_dict_table.table_id = wmd_dict_field.table_id ")
             .append("AND wmd_dict_field.table_id is not null AND wmd_dict_field.field_name like ? ")

			 .append("UNION ")
				
			 .append("SELECT table_name ")
			 .append("FROM vmm_tp_field_mapping, wmd_field_def, wmd_col_def, wmd_dict_table, wmd_field_group ")
			 .append(" WHERE vmm_tp_field_mapping.uuid = UPPER( ?) ")
			 .append(" AND wmd_field_group.field_group_short =  ?")
			 .append(" AND vmm_tp_field_mapping.field_group_id = wmd_field_group.field_group_id ")
			 .append("AND wmd_field_def.field_id = vmm_tp_field_mapping.field_id ")
			 .append(" AND wmd_col_def.field_id = vmm_tp_field_mapping.field_id ")
			 .append("AND wmd_dict_table.table_id = wmd_col_def.table_id" )
			 .toString();

            String summaryName = null;
            try {
                summaryName = queryFirstString(sql, new String[] {kpiName, def.getUUID(), def.getGroup()});
            } catch(Exception e){
            String error = "Unable to retrieve summary name from kpi= " +
                def.getName() +
                ", sql= " + sql +
                " .Reason:" + e.getMessage();
            logger.debug4(error, e);
            throw new VMMException(error, e);
        }
        if (summaryName == null) {
            throw new VMMException(getClass() + "#retrieveSummaryName: no summary could be found for kpi: " + def.getFullName());
        }
        if (logger.isDebug1On()) {
            logger.debug1("found summary " + summaryName + " for kpi " + def.getFullName());
        }
        return summaryName;
    }

    /**
     * Binds each value as a string at positions 1 to n and returns the integer in the first column
     * of the first row, or 0 when no row comes back. Statement and result set are closed on every
     * path, and SQLException passes to the caller.
     */
    private int countRows(final String sql, final String[] values) throws SQLException {
        PreparedStatement ps = null;
        ResultSet r = null;
        try {
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            r = ps.executeQuery();
            return r.next() ? r.getInt(1) : 0;
        } finally {
            WmSqlUtil.close(r);
            WmSqlUtil.close(ps);
        }
    }

    /**
     * Same binding as countRows; returns the first column of the first row as a string, or null
     * when no row comes back.
     */
    private String queryFirstString(final String sql, final String[] values) throws SQLException {
        PreparedStatement ps = null;
        ResultSet r = null;
        try {
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            r = ps.executeQuery();
            return r.next() ? r.getString(1) : null;
        } finally {
            WmSqlUtil.close(r);
            WmSqlUtil.close(ps);
        }
    }

    @Override
	public String retrieveSourceTable(final String summary) throws VMMException {
        // Returns the table the named summary depends on through wmd_summary_dep, or null when no
        // dependency row exists; with several rows the first returned is used.
        if (summary == null || summary.length() == 0) {
            throw new VMMException(getClass() + "#retrieveSourceTable: the specified summary value cannot be null or empty");
        }
        String sourceTable = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
         final String sql = new StringBuffer(100)
            .append("SELECT s.table_name, d.table_name ")
            .append("FROM wmd_dict_table s, wmd_dict_table d, wmd_summary_dep ")
            .append("WHERE d.table_name = ? ")
            .append("AND wmd_summary_dep.SUMMARY_TABLE_ID = d.table_id ")
            .append("AND s.table_id = wmd_summary_dep.table_id")
            .toString();
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, summary);
            rs = stmt.executeQuery();
            if (rs.next()) {
                sourceTable = rs.getString(1);
            }
        } catch(Exception e){
            String error = "DictionnaryServiceImpl#retrieveSummaryName: unable to retrieve source table for summary: " +
                summary +
                ". Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new VMMException(error, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch(Exception ex) {
                    //NOOP
                }
            }
            WmSqlUtil.closeStatement(stmt);
        }
        if (logger.isDebug1On()) {
            logger.debug1("found source table " + sourceTable + " for summary " + summary);
        }
        return sourceTable;
    }

    @Override
	public void patchPegs(final PegData[] counters)
    throws VMMException {

    	// Updates each peg's definition through one reused call, then patches the expression twins
    	// of all pegs together. Expressions are built only for pegs whose update succeeded, and
    	// their patch runs only after every peg has been updated.
    	logger.debug1("Patching PEG");

        CallableStatement stmt = null;
        final ArrayList pegExpressions = new ArrayList();
        int i = 0;
		try {
            stmt = conn.prepareCall(PATCH_PEGS);
            for (i = 0; i < counters.length; i++) {
                final PegData data = counters[i];

                setParameter(stmt, 2, "pFieldName", data.getName());
                setParameter(stmt, 3, "pEntityName", data.getEntity());
                setParameter(stmt, 4, "pFieldType", data.getType());
                setParameter(stmt, 5, "pFieldDescription", data.getDescription());
                setParameter(stmt, 6, "pFieldLabel", data.getLabel());
                setParameter(stmt, 7, "pFieldAggregator", data.getAggregator());
                setParameter(stmt, 8, "pFieldDataSource", data.getDataSource());
                setParameter(stmt, 9, "pFieldGroupShortName", data.getGroup());
                setParameter(stmt, 10, "pFieldHeader", data.getHeader());
                setParameter(stmt, 11, "pFieldHeader2", data.getHeader2());
				setParameter(stmt, 12, "puuid", data.getUUID());
				setParameter(stmt, 13, "pTableName", data.getTable());
                stmt.registerOutParameter(1, Types.INTEGER);
                executeStatement(stmt);

                pegExpressions.add(new ExpressionData(counters[i]));
            }
            stmt.close();
            if (!pegExpressions.isEmpty()) {
                patchExpressionFields((ExpressionData[]) pegExpressions.toArray(new ExpressionData[pegExpressions.size()]));
            }

        } catch (SQLException ex) {
            throw new PatchPegException(ex, i < counters.length ? counters[i] : null);
		} finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

    @Override
	public void patchAttributes(final AttributeData[] counters)
    throws VMMException {
        // Same update and parameter layout as patchPegs, but attributes get no expression patch; a
        // failure reports the attribute at the current index.
        logger.debug1("Patching Attribute");
        CallableStatement stmt = null;
        int i = 0;
        try {
            stmt = conn.prepareCall(PATCH_ATTRIBUTES);
            for (i = 0; i < counters.length; i++) {
                final AttributeData data = counters[i];
                setParameter(stmt, 2, "pFieldName", data.getName());
                setParameter(stmt, 3, "pEntityName", data.getEntity());
                setParameter(stmt, 4, "pFieldType", data.getType());
                setParameter(stmt, 5, "pFieldDescription", data.getDescription());
                setParameter(stmt, 6, "pFieldLabel", data.getLabel());
                setParameter(stmt, 7, "pFieldAggregator", data.getAggregator());
                setParameter(stmt, 8, "pFieldDataSource", data.getDataSource());
                setParameter(stmt, 9, "pFieldGroupShortName", data.getGroup());
                setParameter(stmt, 10, "pFieldHeader", data.getHeader());
                setParameter(stmt, 11, "pFieldHeader2", data.getHeader2());
				setParameter(stmt, 12, "puuid", data.getUUID());
				setParameter(stmt, 13, "pTableName", data.getTable());
                stmt.registerOutParameter(1, Types.INTEGER);
                executeStatement(stmt);
            }
            stmt.close();
        } catch (SQLException ex) {
            throw new PatchAttributeException(ex, i < counters.length ? counters[i] : null);
    	} finally {
            WmSqlUtil.closeStatement(stmt);
    	}
    }


    @Override
	public void patchExpressionFields(final ExpressionData[] fields)
    throws VMMException {
        // Updates each expression through one reused call; unlike the field update it sends the
        // calculation source and no field type, and a failure reports the expression at the
        // current index.
        logger.debug1("Patching EXPR");
        CallableStatement stmt = null;
        int i = 0;
        try {
            stmt = conn.prepareCall(PATCH_EXPRESSIONS);
            for (i = 0; i < fields.length; i++) {
                final ExpressionData data = fields[i];
                setParameter(stmt, 2, "puuid", data.getUUID());
                setParameter(stmt, 3, "pFieldName", data.getName());
                setParameter(stmt, 4, "pEntityName", data.getEntity());
                setParameter(stmt, 5, "pFieldDescription", data.getDescription());
                setParameter(stmt, 6, "pFieldLabel", data.getLabel());
                setParameter(stmt, 7, "pFieldAggregator", data.getAggregator());
                setParameter(stmt, 8, "pDataSource", data.getDataSource());
                setParameter(stmt, 9, "pGroupShortName", data.getGroup());
                setParameter(stmt, 10, "pFieldHeader", data.getHeader());
                setParameter(stmt, 11, "pFieldHeader2", data.getHeader2());
                setParameter(stmt, 12, "pCalcSource", data.getCalcSource());
                setParameter(stmt, 13, "pTableName", data.getTable());
                stmt.registerOutParameter(1, Types.INTEGER);
                executeStatement(stmt);
            }
            stmt.close();
        } catch (SQLException ex) {
            throw new PatchExpressionException(ex, i < fields.length ? fields[i] : null);
    	} finally {
            WmSqlUtil.closeStatement(stmt);
    	}
    }

    @Override
	public boolean isTableInstalled(final String tableName) {

        // Checks wmd_dict_table for the upper-cased name and reports whether any row came back;
        // SQL errors become an unchecked RuntimeException, since this method declares no checked
        // exception.
        ResultSet result = null;
        PreparedStatement stmt = null;
        String sqlStatement = "SELECT * FROM wmd_dict_table where table_name = ?";

        try {
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setString(1, tableName.toUpperCase());
            return stmt.executeQuery().next();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (SQLException sqle) {
                    //ignore
                }
            }
            WmSqlUtil.closeStatement(stmt);
        }
    }

    @Override
	public Map getSummaryColumns(final String table) throws VMMException {
        // Maps each logical column name of the table to its field UUID, with the table name
        // upper-cased in SQL; if two columns share a logical name, the later row overwrites the
        // earlier.
        if (table == null || table.length() == 0) {
            throw new VMMException(getClass() + "#getSummaryColumns: The specified table name "+table+" cannot be null or empty");
        }
        final Map columns = new HashMap();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        final String sql = new StringBuffer(100)
            .append("SELECT vmm_tp_field_mapping.logical_column_name, vmm_tp_field_mapping.uuid ")
            .append("FROM vmm_tp_field_mapping, wmd_col_def, wmd_dict_table ")
            .append(" WHERE wmd_dict_table.table_name = UPPER(?) ")
            .append("AND wmd_col_def.table_id = wmd_dict_table.table_id ")
            .append(" AND vmm_tp_field_mapping.field_id = wmd_col_def.field_id")
            .toString();
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, table);
            rs = stmt.executeQuery();
            while(rs.next()) {
                columns.put(rs.getString(1), rs.getString(2));
            }
        } catch(Exception e) {
            String error = "DictionnaryServiceImpl#getSummaryColumns: unable to columns for summary: " + table +
                " (sql=" + sql + "). Reason: " + e.getMessage();
            logger.debug4(error, e);
            throw new VMMException(error, e);
        } finally {
            WmSqlUtil.close(stmt, rs);
        }
        return columns;
    }

    @Override
	public int getColumnCountWithAggregator(final String table, final String aggregator) throws VMMException {
        // Calls the counting function for the table and aggregator code; the -1 start value cannot
        // reach the caller because every failure throws.
        if (table == null || table.length() == 0) {
            throw new VMMException(getClass() + "#getColumnCountWithAggregator: the specified 'table' value cannot be null or empty");
        }
        if (aggregator == null || aggregator.length() == 0) {
            throw new VMMException(getClass() + "#getColumnCountWithAggregator: the specified 'aggregator' value cannot be null or empty");
        }
        CallableStatement stmt = null;
        int count = -1;
        try {
            stmt = conn.prepareCall(COUNT_COLUMNS_WITH_AGGREGATOR);
            stmt.registerOutParameter(1, Types.INTEGER);
            stmt.setString(2, table);
            stmt.setString(3, aggregator);
            stmt.execute();
            count = stmt.getInt(1);
        } catch(Exception e) {
            String errorMessage = new StringBuilder()
                .append("Unable to count the columns in table=")
                .append(table)
                .append(", with aggregator=")
                .append(aggregator)
                .append("(statement=")
                .append(COUNT_COLUMNS_WITH_AGGREGATOR)
                .append("). Reason: ")
                .append(e.getMessage())
                .toString();
            logger.debug4(errorMessage, e);
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
        return count;
    }

    /**
     * Gives the peg a UUID, reusing one where possible: the cache entry for its entity and KPI
     * name; else the peg's own UUID; else the entry of a group-less reference with the KPI name as
     * full name; else a new UUID cached for that reference under table 'n/a'. In all but the first
     * case the UUID is also cached under the peg's table, and the value addUUID returns is the one
     * kept.
     */
    @SuppressWarnings("unchecked")
	protected void assignUUID(final SummaryPegData peg, final UUIDGenerator uuidGen, final UUIDCache uuidCache) {

        String uuid = uuidCache.getUUID(peg.getEntity(), peg.getEntity(), peg.getKPIName());
        if (uuid == null) {
            uuid = peg.getUUID();
            if (uuid == null) {
                final SummaryPegData ref  = new SummaryPegData();
                ref.setFullName(peg.getKPIName());
                ref.setEntity(peg.getEntity());
                ref.setGroup(null);
                uuid = uuidCache.getUUID(ref.getEntity(), ref.getEntity(), ref.getKPIName());
                if (uuid == null) {
                    uuid = uuidGen.generateUUID();
                    uuid = uuidCache.addUUID(ref.getEntity(), ref.getEntity(), ref.getKPIName(), "n/a", uuid, uuid);
                }
            }
            uuid = uuidCache.addUUID(peg.getEntity(), peg.getEntity(), peg.getKPIName(), peg.getTable(), uuid, uuid);
        }
        peg.setUUID(uuid);
    }

	@Override
	public Collection addSimpleSummaryPegs(final SummaryTableData summary)
		throws VMMException {
		// Provisions a summary's columns from its source table in one pass. Each source column
		// becomes a summary peg with a UUID, and its column and expression definitions are
		// inserted at once because their ids are needed; the summary-link rows and the technology
		// rows of both fields are batched and sent after the loop. Expressions are queued for
		// compileExpressions, new UUIDs are flushed to the cache at the end, and the tech pack is
		// taken from the summary as is.
		final String sourceTable = summary.getSource();
		final String targetTable = summary.getName();
		// The target rate code is passed as the group to hidrateDestinationSummaryPeg, which maps
		// it to a short group name.
		final String targetRate = summary.getFrequency().getCode();
		final int techpack = summary.getTechPack();
		final Object[] statementAndResult = getDestinationPegsResultSet(summary.getSource());
		CallableStatement statement = (CallableStatement)statementAndResult[0];
		ResultSet rs = (ResultSet)statementAndResult[1];
		final Collection pegs = new ArrayList();
		CallableStatement summaryPegStatement = null;
		CallableStatement techsStatement = null;
		final List entities = new ArrayList();
		entities.add(summary.getEntity());
		// A fresh generator and a UUID cache scoped to this summary's entity are created per call;
		// the cache is closed in the finally block.
		final UUIDGenerator uuidGen = new RandomKeyGeneratorImpl();
		final UUIDCache cache = new SummariesUUIDCache(conn, entities);
		try {
			summaryPegStatement = conn.prepareCall(ADD_SUMMARY_PEG);
			techsStatement = conn.prepareCall(ADD_FIELD_TECH_MAPPING);
			final int summaryTableId = dictionaryCache.getTableID(summary.getName());
			final int entityId = dictionaryCache.getEntityID(summary.getEntity());
			while(rs.next()) {
				final SummaryPegData peg = hidrateDestinationSummaryPeg(rs, sourceTable, targetTable, targetRate);
				final ExpressionData expression = new ExpressionData(peg);
				assignUUID(peg, uuidGen, cache);
				final int columnField = doInsertColumn(techpack, peg, peg.getFullName(), null);
				final int expressionField = doInsertExpression(techpack, expression);
				// The summary link uses the column field id, not the expression id.
				peg.setId(columnField);
				doBatchInsertSummaryPeg(summaryPegStatement, peg, summaryTableId, entityId);
				doBatchInsertTechMapping(techsStatement, columnField, peg.getTechs());
				doBatchInsertTechMapping(techsStatement, expressionField, expression.getTechs());
				expressionManager.addExpression(expression);
				pegs.add(peg);
			}
			// Batched rows are sent only here; an exception earlier in the loop discards them,
			// while the column and expression inserts already executed are not undone by this
			// method.
			summaryPegStatement.executeBatch();
			techsStatement.executeBatch();
			cache.flush();
		} catch(Exception e) {
			String errorMessage = new StringBuilder()
			.append("Unable to provision summary pegs for table: ")
			.append(targetTable)
			.append(" (statement=")
			.append(GET_COLUMNS)
			.append(") Reason: ")
			.append(e.getMessage())
			.toString();
			throw new VMMException(errorMessage, e);
		} finally {
			WmSqlUtil.closeStatement(summaryPegStatement);
			WmSqlUtil.closeStatement(techsStatement);
			WmSqlUtil.close(rs, statement);
			cache.close();
		}
		return pegs;
	}
	/**
	 * Adds one field-id and technology-id row per technology to the batch without executing it; an
	 * empty array adds nothing.
	 */
	private void doBatchInsertTechMapping(final CallableStatement statement,
		final int fieldId, final String[] techs)
	throws SQLException {
		for (int i = 0; i < techs.length; i++) {
			final int technologyId = dictionaryCache.getTechnologyID(techs[i]);
			setParameter(statement, 1, "field_id", fieldId);
			setParameter(statement, 2, "technology_id", technologyId);
			statement.addBatch();
		}
	}

	/**
	 * Queues one summary-link row with the same parameter order as insertSummaryPeg, using ids the
	 * caller resolved once for the whole table.
	 */
	private void doBatchInsertSummaryPeg(final CallableStatement statement,
		final SummaryPegData peg, final int summaryTableId,
		final int entityId)
		throws SQLException, VMMException {
		setParameter(statement, 1, "psummarytable_id", summaryTableId);
		setParameter(statement, 2, "pentity_id", entityId );
		setParameter(statement, 3, "psourcepeg", peg.getSourcePeg());
		setParameter(statement, 4, "psummarypeg", peg.getFullName());
		setParameter(statement, 5, "psummary_field_id", peg.getId());
		statement.addBatch();
	}

	/**
	 * Inserts one column definition through the stored function and returns its id, also storing
	 * it on the data when it is a FieldData. For non-float types with a precision, summary tables
	 * (_DSM, _WSM, _MSM suffixes) are widened by 5 digits, scale is subtracted from the precision,
	 * and a result at or beyond FieldData.MAX_PRECISION is replaced by 20. That adjusted precision
	 * also feeds the minimum and maximum values.
	 */
	private int doInsertColumn(int techPack, KPIDefinition data, String name, String refEntity)
    	throws VMMException {
        CallableStatement stmt = null;
        int fieldId = -1;
        int precision = 0;
        int length = 0;
        try {
            stmt = conn.prepareCall(ADD_COLUMN);
            stmt.registerOutParameter(1, Types.INTEGER); // register the type of the out param

            setParameter(stmt, 2, "tp_id", techPack);
            setParameter(stmt, 3, "uuid", data.getUUID());
            setParameter(stmt, 4, "field_name", data.getFullColumnName(name)); // logical field name
            addDataToStatement(stmt, (FieldData)data, 5);
            setParameter(stmt, 19, "physical_column_name", data.getPhysicalColumnName(useFieldIdsForColumns)); // physical column name
            setParameter(stmt, 20, "logical_column_name", data.getLogicalColumnName());
            setParameter(stmt, 21, "table_name", data.getTable());
            setParameter(stmt, 22, "ref_entity_name", refEntity);

            Integer newPrecision = null;
            FieldData tmpData = (FieldData)data;
            if (tmpData.getDataType().toString() == "F") {
                setParameter(stmt, 23, "precision", null);
            } else {
                if (data.getPrecision()==null) {
                    setParameter(stmt, 23, "precision", null);
                } else {
                    // summary tables get wider integer columns
                    if (data.getTable().toUpperCase().endsWith("_DSM") ||
                        data.getTable().toUpperCase().endsWith("_MSM") ||
                        data.getTable().toUpperCase().endsWith("_WSM")) {

                        if(data.getScale()==null) {
                          // For example precision 10 with no scale on CELL_DSM gives 10 + 5 = 15;
                          // with scale 2 it gives 10 + 5 - 2 = 13.
                          precision = data.getPrecision().intValue()+SUMMARY_INT_COLUMN_ADDITION;
                     } else {
                          precision = data.getPrecision().intValue()+SUMMARY_INT_COLUMN_ADDITION - data.getScale().intValue();
                       }
                    } else {
                        // Outside summary tables the scale alone is subtracted, so precision 10
                        // with scale 2 gives 8, and with no scale stays 10.
                        if (data.getScale()==null){
                          precision = data.getPrecision().intValue();
                        } else {
                          precision = data.getPrecision().intValue() - data.getScale().intValue();
                        }
                    }
                    // At MAX_PRECISION or above, the value is replaced by ORACLE_DEFAULT_PRECISION
                    // (20), and that replaced value also drives the min/max bounds through
                    // newPrecision.
                    if (precision < FieldData.MAX_PRECISION.intValue() ){
                       stmt.setInt(23, precision);
                    } else {
                       precision = ORACLE_DEFAULT_PRECISION ;
                       stmt.setInt(23, ORACLE_DEFAULT_PRECISION);
                    }
                    newPrecision = new Integer(precision);
                }
            }

            // Length: float types and types without a precision send the data's own length;
            // summary tables send precision + scale + 5, so 10 and 2 give 17 and 10 with no scale
            // gives 15, or 20 once precision + 5 exceeds MAX_PRECISION; other tables send the raw
            // precision.
            if (tmpData.getDataType().toString() == "F") {
                if (data.getLength()==null) {
                    setParameter(stmt, 24, "length", null);
                } else {
                    stmt.setInt(24, data.getLength().intValue());
                }
            } else {
                if (data.getPrecision()==null) {
                    if (data.getLength()==null) {
                        setParameter(stmt, 24, "length", null);
                    } else {
                        stmt.setInt(24, data.getLength().intValue());
                    }
                } else {
                    if (data.getTable().toUpperCase().endsWith("_DSM") ||
                    data.getTable().toUpperCase().endsWith("_MSM") ||
                    data.getTable().toUpperCase().endsWith("_WSM")) {

                    precision = data.getPrecision().intValue()+SUMMARY_INT_COLUMN_ADDITION;
                    if ( precision > FieldData.MAX_PRECISION.intValue() ) {
                        length = ORACLE_DEFAULT_PRECISION ;
                    } else {
                        if (data.getScale()==null){
                           length = (data.getPrecision().intValue() + SUMMARY_INT_COLUMN_ADDITION);
                        } else {
                           length = (data.getPrecision().intValue() + data.getScale().intValue() + SUMMARY_INT_COLUMN_ADDITION) ;
                        }
                    }
                    setParameter(stmt, 24, "length", length );
                    }else {
					    setParameter(stmt, 24, "length", data.getPrecision().intValue());
                    }
                }
            }
            setParameter(stmt, 25, "is_read_only", data.isReadOnlyAsString());
            setParameter(stmt, 26, "is_null_ok", data.isNullOkAsString());
            setParameter(stmt, 27, "default_value", data.getDefaultValue());
            setParameter(stmt, 28, "units", data.getUnits());
            setParameter(stmt, 29, "is_frozen", data.isFrozenAsString());
            if (data.getFieldOrder() == null) {
                setParameter(stmt, 30, "field_order", null);
            } else {
                stmt.setInt(30, data.getFieldOrder().intValue());
            }
            // getMinValue and getMaxValue receive the adjusted precision, null when none was
            // applied, and each is called twice, once to test for null and once to bind.
            if (data.getMinValue(newPrecision) == null) {
                setParameter(stmt, 31, "min_value", null);
            } else {
                stmt.setBigDecimal(31, data.getMinValue(newPrecision));
            }

            if (data.getMaxValue(newPrecision) == null) {
                setParameter(stmt, 32, "max_value", null);
            } else {
                stmt.setBigDecimal(32, data.getMaxValue(newPrecision));
            }

            executeStatement(stmt);
            // Read after execution: the function result is the new field id, or -1, which
            // addColumn treats as not new.
            fieldId = stmt.getInt(1);
            stmt.close();
        } catch (Exception e) {
            String errorMessage = "Unable to insert  column definition: " +
                "field_name=" + data.getFullColumnName(name) + ", uuid=" + data.getUUID() +
                ", entity=" + data.getEntity() + ", group=" + data.getGroup() +
                ", physical name=" + data.getPhysicalColumnName(useFieldIdsForColumns) +
                ", logical name=" + data.getLogicalColumnName() +
                ", table=" + data.getTable() +
                ". Reason: " + e.getMessage();
            logger.debug4(errorMessage, e);
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
        // Stored on the data whatever the value, -1 included.
        if (data instanceof FieldData) {
            ((FieldData)data).setId(fieldId);
        }
        return fieldId;
    }

    /**
     * Inserts an expression definition and returns its id from the function result, 0 being only
     * the start value; unlike doInsertColumn, the id is not written back onto the data.
     */
    private int doInsertExpression(final int techPack, final ExpressionData data)
    throws VMMException {
        CallableStatement stmt = null;
        int fieldId = 0;
        try {
            stmt = conn.prepareCall(ADD_EXPRESSION);
            stmt.registerOutParameter(1, Types.INTEGER);
            setParameter(stmt, 2, "tp_id", techPack);
            setParameter(stmt, 3, "uuid", data.getUUID());
            setParameter(stmt, 4, "field_name", data.getFullName());
            int last = addDataToStatement(stmt, data, 5);
            setParameter(stmt, last + 1, "calculation_source", data.getCalcSource());
            setParameter(stmt, last + 2, "table_name", data.getTable());
            executeStatement(stmt);
            fieldId = stmt.getInt(1);
            stmt.close();
        } catch (Exception e) {
            String errorMessage = "Unable to insert a field expression definition " + data.getFullName() + ". Reason: " + e.getMessage();
            logger.debug4(errorMessage, e);
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
        return fieldId;
    }

    /**
     * Created in setConnection; getPrimaryKey reads entity FDN attributes from it.
     */
    private WmProspectDictionary wmDictionary = null;


    /**
     * Returns the entity's FDN attribute as its primary key; a null or empty entity raises
     * NullPointerException, and any failure of the lookup becomes VMMException.
     */
    @Override
	public String getPrimaryKey(final String entity)
        throws NullPointerException, VMMException {
        if (entity == null || entity.length() == 0 ) {
            throw new NullPointerException("DictionaryServiceImpl.getPrimaryKey#the specified entity cannot be null or empty");
        }
        try {
            return wmDictionary.findEntity(entity).getFdnAttr();
        } catch(Exception e) {
            String errorMessage = "Unable to retrieve primary key for " +
                "entity=" + entity +
                ". Reason:" + e.getMessage();
            throw new VMMException(errorMessage, e);
        }
    }

    public TableManager getTableManager() {
    	return tableManager;
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#startMangler(java.lang.String)
     */
    @Override
	public void startMangler(final String context)
    throws VMMException {
        // Loads the mangler's persisted state for the context; setConnection must have created the
        // mangler first.
        try {
            mangler.load(context);
        } catch(PersistenceException pe) {
            throw new VMMException(pe);
        }
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#stopMangler(java.lang.String)
     */
    @Override
	public void stopMangler(final String context)
    throws VMMException {
        // Saves the context's state before clearing it, so a failed save leaves the state loaded.
        try {
            mangler.save(context);
            mangler.clear(context);
        }catch(PersistenceException pe) {
            throw new VMMException(pe);
        }
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#getFieldNameMangler()
     */
    @Override
	public FieldNameMangler getFieldNameMangler() {
        return mangler;
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService#retrieveTrafficTableEntityIDLength(java.lang.String)
     */
    @Override
	public int retrieveTrafficTableEntityIDLength(final String entityName)
        throws VMMUnknownTableException, VMMException {
        // Returns the entity-ID column length from the first cursor row, or 0 when no row is
        // found; unlike retrieveTrafficTableDefinition, a missing table does not throw.
        if (entityName == null) {
            throw new VMMException("DictionaryServiceImpl.retrieveTrafficTableEntityIDLength - the specified name value is null or empty");
        }
        ResultSet rs = null;
        CallableStatement stmt = null;
        int entity_id_col_length  = 0;
        try  {
            stmt = conn.prepareCall(GET_TRAFFIC_TABLE_ENTITYID_LENGTH);
            stmt.setString(1, entityName);
            stmt.registerOutParameter(2, OracleTypes.CURSOR);
            stmt.execute();
            rs = (ResultSet)stmt.getObject(2);
            if  (rs.next()) {
                entity_id_col_length = rs.getInt(1);

            }
        } catch (Exception e) {
           String errorMessage = new StringBuilder()
                .append("Unable to retrieve table definition for entity: ")
                .append(entityName)
                .append(" (call=")
                .append(GET_TRAFFIC_TABLE_ENTITYID_LENGTH)
                .append(") Reason: ")
                .append(e.getMessage())
                .toString();
            throw new VMMException(errorMessage, e);
        } finally {
            WmSqlUtil.close(stmt, rs);
        }
        return entity_id_col_length;
    }


}
