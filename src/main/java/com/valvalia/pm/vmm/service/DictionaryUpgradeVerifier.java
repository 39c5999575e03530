/*
 * Checks whether an incoming module definition can replace the one installed, without changing the
 * dictionary. The overridden add methods only record the incoming entity tables and attributes in
 * memory, and the other dictionary write operations do nothing. validateUpgrade then reads the
 * installed module's entity tables and fields from the database and matches them by name against
 * the recorded ones. It reports new, removed and changed items, and blocking errors, to the shared
 * TpUpgradeDifference, and gathers needed column widenings in colExtends. setInstalledTpModule and
 * setUpgradeDiff, plus the add calls, must come before validateUpgrade.
 */
package com.valvalia.pm.vmm.service;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.GomletUpgradeException;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.dictionary.TableManager;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.CreateFieldGroupException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.CreateFileTypeException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.DeleteFieldException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.DeleteTableException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.AttributeData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.EntityTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ExpressionData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FieldGroupData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FileTypeData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.PegData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryPegData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TrafficTableData;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityData;
import com.valvalia.pm.vmm.service.summary.KPIDefinition;
import com.valvalia.vmm.dbservice.JdbcTemplate;
import com.valvalia.vmm.dbservice.object.DataType;
import com.watchmark.common.util.FieldGroup;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class DictionaryUpgradeVerifier extends DictionaryServiceImpl {

	/**
	 * Its getID is the module filter in both database reads: it is bound as a parameter in
	 * getFields and concatenated into the SQL text in loadEntityTableData.
	 */
	TPModuleInfo installedTpModule = null;
	/**
	 * Filled only by the attribute overload of validateUpgrade when a numeric column's precision
	 * or scale changes or a text column grows; callers read it through getColExtends.
	 */
	private HashSet<ColumnExtendInfo> colExtends = new HashSet<ColumnExtendInfo>();
	private static final CTLogger logger = LoggingManager.getLogger(DictionaryUpgradeVerifier.class);
	/**
	 * Incoming entity tables keyed by table name, the same key loadEntityTableData uses, so a
	 * later table with the same name replaces an earlier one.
	 */
	HashMap<String, EntityTableData> upgradeTables = new HashMap<String, EntityTableData>();
	/**
	 * Incoming attributes as entity name, then upper-cased attribute name, matching the key shape
	 * getFields returns so the two sides can be compared by name regardless of case.
	 */
	HashMap<String, HashMap<String, ExpressionData>> upgradeAttributes = new HashMap<String, HashMap<String, ExpressionData>>();
	/**
	 * Every outcome of validateUpgrade is recorded through this object, so it must be set before
	 * validation runs.
	 */
	private TpUpgradeDifference upgradediff;

	public DictionaryUpgradeVerifier( TableManager tableManager, JdbcTemplate jdbcTemplate, boolean useFieldIdsForColumns) {
		super(tableManager, jdbcTemplate, useFieldIdsForColumns);
	}


	/**
	 * Works in two passes: one query finds the module's mapped fields with their table and column,
	 * then a metadata query per table fills in each field's length, precision and scale. Returns
	 * entity name, then upper-cased field name, then field data.
	 */
	protected HashMap<String, HashMap<String, ExpressionData>> getFields() {
		HashMap<String, HashMap<String, ExpressionData>> existingAttributes = new HashMap<String , HashMap<String, ExpressionData>>();

		// Joins the field mapping, field, entity, table and field group tables, keeping rows for
		// this module's id whose field group name equals FieldGroup.EXT's name ignoring case; the
		// group name is placed in the text while the module id is bound.
		String sql = new StringBuilder().
			append("select entity_name, field_name, table_name, table_column ").
			append("from vmm_tp_field_mapping,  wmd_dict_field , wmn_entity, ").
			append("wmd_dict_table, wmd_field_group where  vmm_tp_field_mapping.field_id =  wmd_dict_field.field_id and tp_id = ? and ").
			append("upper(wmd_field_group.FIELD_GROUP_NAME) = upper('").
			append(FieldGroup.EXT.getName()).append("') and wmd_dict_field.entity_id = wmn_entity.entity_id").											
			append( " and wmd_field_group.field_group_id = vmm_tp_field_mapping.field_group_id and wmd_dict_field.table_id = wmd_dict_table.table_id and wmd_dict_table.entity_id = wmn_entity.entity_id") .toString();
		
		PreparedStatement stmt = null;
		ResultSet rSet = null;
		if(logger.isDebug1On()){
			logger.debug1("Searching for existing fields for tp " + installedTpModule);
			logger.debug1(sql);
		}
		try{
			// Collects the distinct tables per entity so the column metadata query later runs once
			// per table, not once per field.
			HashMap<String, HashSet<String>> tableNames = new HashMap<String, HashSet<String>>();
			stmt = getConnection().prepareStatement(sql);
			stmt.setInt(1, installedTpModule.getID());
			rSet = stmt.executeQuery();
			while ( rSet.next() ){
				String entityName = rSet.getString(1);
				String fieldName = rSet.getString(2);

				// Only field names starting with "&" are kept; the character is stripped before
				// lookup and keying, so "&CALLS" is fetched and stored as "CALLS".
				if ( fieldName.startsWith("&") )
				{
					fieldName = fieldName.substring(1);
					ExpressionData fData = retrieveExpressionField(entityName, fieldName);
					HashMap<String, ExpressionData> entityData= existingAttributes.get(entityName);
					if (entityData == null ){
						entityData = new HashMap<String, ExpressionData>();
						existingAttributes.put(entityName, entityData);
					}
					//need these to get columns lengths from tables
					fData.setTable(rSet.getString(3));
					fData.setColumnName(rSet.getString(4));
					HashSet<String> entityTables = tableNames.get(entityName);
					if (entityTables == null ){
						entityTables = new HashSet<String>();
						tableNames.put(entityName, entityTables);
					}
					entityTables.add(fData.getTable());
					entityData.put(fieldName.toUpperCase(), fData);
					logger.debug1("Found field " + fieldName);
				}} 
			// The first statement is closed here because the same variables are reused per table
			// below; the finally block only closes the last pair assigned.
			WmSqlUtil.close(stmt, rSet);
			// Get the column dimensions for each of these fields using an Oracle specific query
			String GET_ORA_TAB_DEFS = "SELECT column_name, data_length, data_precision, data_scale FROM user_tab_columns WHERE UPPER(table_name) = UPPER(?)";
			for (  String entityName : tableNames.keySet()){
				HashSet<String> entityTables = tableNames.get(entityName);
				HashMap<String, ExpressionData> entityData= existingAttributes.get(entityName);
				for ( String tableName : entityTables){
					stmt = getConnection().prepareStatement(GET_ORA_TAB_DEFS);
					stmt.setString(1, tableName);
					rSet = stmt.executeQuery();
					while ( rSet.next() ){
						String colName = rSet.getString(1);
						// Each returned column is matched against all of the entity's fields by
						// exact column name. JDBC getInt yields 0 for SQL NULL, so a column
						// without precision or scale gets 0 for it.
						for ( ExpressionData colExpr : entityData.values()){
							if (colExpr.getColumnName().equals(colName))
							{
								colExpr.setColLength(rSet.getInt(2));
								colExpr.setPrecision(rSet.getInt(3));
								colExpr.setScale(rSet.getInt(4));
								logger.debug1(" length of  field " + colName + " is " + rSet.getInt(2));
							}
						}
					}
					WmSqlUtil.close(stmt, rSet);
				}	
			}
		} catch (Exception e){
			logger.error(e);
			throw new GomletUpgradeException("Failed to get list of current entiies for techpack" + installedTpModule, e);
		} finally {
			WmSqlUtil.close(stmt, rSet);
		}
		return existingAttributes;	
	}

	/**
	 * Builds table name to entity table data for every entity mapped to the installed module. It
	 * calls getFields first so each table's primary key length and data type can be taken from the
	 * matching field's column metadata.
	 */
	protected HashMap<String, EntityTableData> loadEntityTableData(){
		HashMap<String, EntityTableData> existingEntities = new HashMap<String, EntityTableData>();
		HashMap<String, HashMap<String, ExpressionData>> fields = getFields();

		String getEntitiesSQL = "select a.entity_id, a.entity_name, FDN_ATTR, entity_label, isgroup, entity_desc, vendor_id, " +
		"entity_table from wmn_entity a , vmm_tp_entity_mapping b " +
		" where a.entity_id = b.entity_id and a.entity_name = b.entity_name and b.tp_id = " + installedTpModule.getID();
		if ( logger.isDebug1On() ){
			logger.debug1("Searching for existing entity tables " + " for tp " + installedTpModule);
			logger.debug1( getEntitiesSQL);
		}

		Statement stmt = null;
		ResultSet rSet = null;
		try{
			stmt = getConnection().createStatement();
			rSet = stmt.executeQuery(getEntitiesSQL);
			while ( rSet.next()){
				EntityTableData tData = new EntityTableData();
				tData.setEntity(rSet.getString("entity_name"));
				tData.setPrimaryKey(rSet.getString("FDN_ATTR"));
				tData.setName(rSet.getString("entity_table"));
				// An entity with no fields from getFields leaves its primary key length and data
				// type unset here.
				HashMap<String, ExpressionData> perEntity = fields.get(tData.getEntity());
				if ( perEntity != null){
					// The key name is upper-cased to match getFields' keys. If there is no match,
					// a warning is logged and the data type stays unset, so the table overload of
					// validateUpgrade skips the data type comparison for it.
					ExpressionData fData = perEntity.get(tData.getPrimaryKey().toUpperCase());
					if (fData != null){
						tData.setPkey_length(fData.getColLength());
						tData.setPkey_datatype(fData.getDataType().toString());
					} else {
						logger.warn(MessageCodes.GOM_NO_PRIMARY_KEY, new String[] {tData.getPrimaryKey()});
					}
				}

				// Keyed by table name so validateUpgrade can remove matches from this map using
				// upgradeTables' keys.
				existingEntities.put(tData.getName(), tData);
				logger.debug1("Found table" + tData.getName());
			}
		} catch (SQLException e){
			logger.error(e);
			throw new GomletUpgradeException("Failed to get list of current entiies for techpack " + installedTpModule, e);
		} finally {
			WmSqlUtil.close(stmt, rSet);
		}
		return existingEntities;
	}


	@Override
	public void addAttributes(AttributeData[] counters) throws VMMException {
		logger.debug1("Verifying if the attributes can be added or updated " + " for " + installedTpModule );
		if (counters == null || counters.length == 0) return; 
		for (AttributeData data :  counters){
			String entity = data.getEntity();
			HashMap<String, ExpressionData> fieldsPerEntity = upgradeAttributes.get(entity);
			if ( fieldsPerEntity == null ){
				fieldsPerEntity = new HashMap<String, ExpressionData>();
				upgradeAttributes.put(entity, fieldsPerEntity);
			}
			// Copies the sizing properties onto the expression data so both sides carry the same
			// shape as getFields' output when compared.
			ExpressionData d = new ExpressionData(data);
			d.setColLength(data.getLength());
			d.setColumnName(data.getColumn());
			d.setPrecision(data.getPrecision());
			d.setScale(data.getScale());
			d.setColumnName(data.getColumn());
			fieldsPerEntity.put(data.getName().toUpperCase(), d);
		}
	}

	@Override
	public void addTrafficTables(TrafficTableData[] table) throws VMMException {
		if (table.length > 0) throw new GomletUpgradeException(MessageCodes.GOM_UPGRADE_ADDTRAFFIC);
	}

	@Override
	public void addEntityTables(EntityTableData[] tables) throws VMMException {
		if ( tables == null || tables.length == 0 ) return;
		for ( EntityTableData upgradeTable : tables){
			upgradeTables.put(upgradeTable.getName(), upgradeTable);
		}
	}

	/**
	 * Runs three steps: match incoming tables against installed ones, handle installed tables that
	 * are no longer present, then do the same for fields per entity. Blocking problems become
	 * registered exceptions, not thrown ones.
	 */
	public void validateUpgrade(){
		logger.debug1("Verifying if the tables can be added or updated " + " for " + installedTpModule );
		HashMap<String, EntityTableData> existingTables = loadEntityTableData();
		for ( EntityTableData upgradeTable : upgradeTables.values()){
			// Removing each match leaves, after the loop, only installed tables that the incoming
			// definition drops.
			EntityTableData existingTable = existingTables.remove(upgradeTable.getName());
			if ( existingTable == null){
				logger.debug1("New table " + upgradeTable.getName());
				upgradediff.registerNewEntity(upgradeTable.getName());
			} else { 
				validateUpgrade(existingTable,upgradeTable);
				logger.debug1("Updating table " + upgradeTable.getName());
			}	
		}
		// the ones that left need to be deleted, but we need to check it the entity has not been modified.
		if ( existingTables.size() > 0 ){
			StringBuffer buf = new StringBuffer();
			for (EntityTableData existingTable : existingTables.values()){
				if (upgradediff.checkForObjectClashing(existingTable.getEntity(), true) == false){
					logger.debug1("Entity not clashing so ok to delete " +  existingTable.getEntity() );
				} else {
					buf.append(", " + existingTable.getName());
				}
				upgradediff.registerRemoveEntity(existingTable.getName());
			}
			if ( buf.length() > 0 ){
				// substring(1) drops only the first comma, so ", T1, T2" becomes " T1, T2".
				String str = buf.toString().substring(1);
				logger.debug1("Deleting tables " +  str);
				upgradediff.registerException(new GomletUpgradeException(MessageCodes.GOM_DEL_TABLE, new String[] {   str }));
			}
		}
		// Fetched fresh so the removals below work on their own copy and the leftovers are only
		// this module's installed fields.
		HashMap<String, HashMap<String, ExpressionData>> existingFields = getFields();
		for (String entity : upgradeAttributes.keySet()){
			HashMap<String, ExpressionData> upgradeFieldsPerEntity = upgradeAttributes.get(entity);
			HashMap<String, ExpressionData> existingFieldsPerEntity = existingFields.get(entity);
			// Each incoming attribute is looked up by upper-cased name. If the entity has no
			// installed fields, every incoming attribute is registered as new.
			for (ExpressionData upgradeAttr : upgradeFieldsPerEntity.values()){
				ExpressionData existingFieldData = null;
				if ( existingFieldsPerEntity != null ){
					existingFieldData = existingFieldsPerEntity.remove(upgradeAttr.getName().toUpperCase());
				}
				if ( existingFieldData == null){
					logger.debug1("New field " + upgradeAttr.getName());
					upgradediff.registerNewAttr(entity, upgradeAttr.getName());
				} else {
					logger.debug1(" Updating field " + upgradeAttr.getName());
					validateUpgrade(entity,upgradeAttr,existingFieldData);
				}	
			}
			// the ones that left need to be deleted, but we need to check it the entity has not been modified.
			if (existingFieldsPerEntity != null && existingFieldsPerEntity.size() > 0 ){
				StringBuffer buf = new StringBuffer();
				for (ExpressionData existingField : existingFieldsPerEntity.values()){
					upgradediff.registerRemoveAttr(entity, existingField.getName());
					buf.append(", " + existingField.getEntity() + "." + existingField.getName() );
				}
				String str = buf.toString().substring(1);
				logger.debug1("Removing fields " + str);
				if( upgradediff.checkForObjectClashing(entity, true )){
					upgradediff.registerException(new GomletUpgradeException(MessageCodes.GOM_REMOVE_ATTR, new String[] { str } ));
				}
				else logger.debug1(" Entity + (" + entity + ") not clashing so ok to srop attributes Ok to drop attributes " + str );
			}	
		}
	}


	/**
	 * Compares one incoming attribute with its installed counterpart. errMsg keeps growing across
	 * the method, so descriptive changes found first produce both an exception and a diff entry,
	 * while sizing and description changes found later only add to the diff.
	 */
	protected void validateUpgrade( String entityName, ExpressionData upgradeAttr, ExpressionData existingAttr){
		StringBuffer errMsg = new StringBuffer();
		TpUpgradeDifference.compareAttr(upgradeAttr.getAggregator(), existingAttr.getAggregator(), "", errMsg);
		TpUpgradeDifference.compareAttr(upgradeAttr.getDataSource(), existingAttr.getDataSource(), "datasource", errMsg);
		TpUpgradeDifference.compareAttr(upgradeAttr.getDataType(), existingAttr.getDataType(), "datatype", errMsg);
		TpUpgradeDifference.compareAttr(upgradeAttr.getEntity(), existingAttr.getEntity(), "entity_name", errMsg);
		TpUpgradeDifference.compareAttr(upgradeAttr.getGroup(), existingAttr.getGroup(), "field_group", errMsg);
		TpUpgradeDifference.compareAttr(upgradeAttr.getHeader(), existingAttr.getHeader(), "field_header", errMsg);
		TpUpgradeDifference.compareAttr(upgradeAttr.getHeader2(), existingAttr.getHeader2(), "field_header2", errMsg);
		TpUpgradeDifference.compareAttr(upgradeAttr.getLabel(), existingAttr.getLabel(), "field_label", errMsg);
		TpUpgradeDifference.compareAttr(upgradeAttr.getTable(), existingAttr.getTable(), "table_name", errMsg);
		TpUpgradeDifference.compareAttr(upgradeAttr.getColumnName(), existingAttr.getColumnName(), "col_name", errMsg);
		TpUpgradeDifference.compareAttr(upgradeAttr.getType(), existingAttr.getType(), "field_type", errMsg);
		TpUpgradeDifference.compareAttr(upgradeAttr.getUUID(), existingAttr.getUUID(), "tp_field_id", errMsg);
		// At this point errMsg holds only the descriptive differences, so only they make the field
		// change blocking.
		if ( errMsg.length() > 0 ){
			upgradediff.registerException(new GomletUpgradeException( MessageCodes.GOM_CHANGE_FIELD, new String[] { entityName, upgradeAttr.getName(), errMsg.toString()  }));
		}
		// For INT and FLOAT, null precision or scale is set to 0 so it equals the 0 that getFields
		// reads for SQL NULL. Any difference in precision or scale records a widening entry
		// carrying the entity, a null column and length 0.
		if (  upgradeAttr.getDataType().equals( DataType.INT) || upgradeAttr.getDataType().equals(DataType.FLOAT)) {
			if ( upgradeAttr.getScale() == null )
				upgradeAttr.setScale(0);
			if ( upgradeAttr.getPrecision() == null )
				upgradeAttr.setPrecision(0);
			TpUpgradeDifference.compareAttr(upgradeAttr.getPrecision(), existingAttr.getPrecision(), "precision", errMsg);
			TpUpgradeDifference.compareAttr(upgradeAttr.getScale(), existingAttr.getScale(), "scale", errMsg);
			if ( !existingAttr.getPrecision().equals(upgradeAttr.getPrecision()) || !existingAttr.getScale().equals(upgradeAttr.getScale())){
				logger.debug1("Column extend required for " + existingAttr.getName() + " " + existingAttr.getPrecision()+ " -> " + upgradeAttr.getPrecision()  );
				colExtends.add(new ColumnExtendInfo(upgradeAttr.getEntity(), null, 0 ));
			}
		} else {
			// For other types, only growth counts: existing 20 and incoming 40 records the column
			// with length 40 and a "length" difference, while 40 to 20 records nothing.
			if ( upgradeAttr.getColLength() != existingAttr.getColLength() && upgradeAttr.getColLength() > existingAttr.getColLength() ){
				logger.debug1("Column extend required for " + existingAttr.getName() + " " + existingAttr.getColLength()+ " -> " + upgradeAttr.getColLength()  );
				colExtends.add(new ColumnExtendInfo(upgradeAttr.getEntity(), upgradeAttr.getColumnName(), upgradeAttr.getColLength() ));
				TpUpgradeDifference.compareAttr(upgradeAttr.getColLength(), existingAttr.getColLength(), "length", errMsg);
			}	
		}
		// Compared last, so a description-only change is registered as a diff but never as an
		// exception.
		TpUpgradeDifference.compareAttr(upgradeAttr.getDescription(), existingAttr.getDescription(), "field_desc", errMsg);
		if ( errMsg.length() > 0 ){
			upgradediff.registerDiffAttr(entityName, upgradeAttr.getName(), errMsg.toString() );
		}

	}


	/**
	 * Compares the primary key name and, only when the installed data type is known, the key data
	 * type. Any difference is registered both as a blocking exception and as an entity diff.
	 */
	protected void validateUpgrade( EntityTableData existingTable, EntityTableData upgradeTable ){
		StringBuffer errMsg = new StringBuffer();
		TpUpgradeDifference.compareAttr(upgradeTable.getPrimaryKey(), existingTable.getPrimaryKey(), "primary_key", errMsg);
		if ( existingTable.getPkey_datatype() == null ){
			logger.warn("Could not find field for primary key " + existingTable.getName() + "." + existingTable.getPrimaryKey());
		} else {
			TpUpgradeDifference.compareAttr(upgradeTable.getPkey_datatype(), existingTable.getPkey_datatype(), "datatype", errMsg);
		}
		if ( errMsg.length() > 0 ){
			upgradediff.registerException(new GomletUpgradeException( MessageCodes.GOM_CHANGE_ENTITY, new String[] { existingTable.getName(), errMsg.toString()  }));
		}
		if ( errMsg.length() > 0 ){
			upgradediff.registerDiffEntity(upgradeTable.getName(), errMsg.toString());
		}

	}


	/**
	 * Returns the live set that validateUpgrade fills, so it holds results only after validation.
	 */
	public HashSet<ColumnExtendInfo> getColExtends() {
		return colExtends;
	}


	public TPModuleInfo getInstalledTpModule() {
		return installedTpModule;
	}


	/**
	 * Must be set before validateUpgrade, since both database reads filter by its id.
	 */
	public void setInstalledTpModule(TPModuleInfo installedTpModule) {
		this.installedTpModule = installedTpModule;
	}

	public TpUpgradeDifference getUpgradeDiff() {
		return upgradediff;
	}


	/**
	 * Must be set before validateUpgrade, which records every outcome through it.
	 */
	public void setUpgradeDiff(TpUpgradeDifference upgradediff) {
		this.upgradediff = upgradediff;
	}


	/**
	 * Adds nothing and returns 0, so expression fields are not written during verification.
	 */
	@Override
	public int addExpressionField(KPIDefinition data, boolean ignoreStandardExpressions) throws VMMException {
		return 0;
	}


	@Override
	public void addExpressionFields(ExpressionData[] fields) throws VMMException {		
	}


	@Override
	public void addFileTypes(FileTypeData[] types) throws CreateFileTypeException {
	}


	@Override
	public void addPegs(PegData[] counters) throws VMMException {
	}


	/**
	 * Returns null, not a collection, and adds no summary pegs.
	 */
	@Override
	public Collection addSimpleSummaryPegs(SummaryTableData table) throws VMMException {
		return null;
	}


	@Override
	public void addStandardExpressions(CreateEntityData[] entities) throws VMMException {
	}


	@Override
	public void addSummaryPeg(SummaryPegData peg) throws NullPointerException, VMMException {
	}


	@Override
	public void addSummaryTables(SummaryTableData[] tables) throws VMMException {
	}


	@Override
	public void createFieldGroups(FieldGroupData[] groups) throws CreateFieldGroupException {
	}


	/**
	 * The deletion overrides here do nothing, so verification leaves installed definitions
	 * untouched.
	 */
	@Override
	public void deleteFieldDefinition(long fieldId) throws VMMException {
	}


	@Override
	public void deleteFields(TPModuleInfo module) throws DeleteFieldException {
	}


	@Override
	public void deleteFields(String entityName) throws VMMException {
	}


	@Override
	public void deleteSummaryTable(String name) throws VMMException {
	}


	@Override
	public void deleteTables(TPModuleInfo module) throws DeleteTableException {
	}


	@Override
	public void insertSummaryPeg(SummaryPegData peg) throws VMMException {
	}


	@Override
	public void insertSummaryTable(SummaryTableData table) throws VMMException {
	}


	/**
	 * The patch overrides do nothing; only attributes and entity tables take part in the
	 * comparison.
	 */
	@Override
	public void patchAttributes(AttributeData[] objects) throws VMMException {
	}


	@Override
	public void patchExpressionFields(ExpressionData[] fields) throws VMMException {
	}


	@Override
	public void patchPegs(PegData[] counters) throws VMMException {
	}

}
