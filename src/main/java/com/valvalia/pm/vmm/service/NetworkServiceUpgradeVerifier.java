/*
 * Collects the entity definitions and entity links handed to it through the NetworkService create
 * calls without storing them anywhere else. validateUpgrade then compares them with the entities
 * and links already recorded for the installed tech pack module and reports each difference to a
 * TpUpgradeDifference. The installed module and the difference object must be set before
 * validateUpgrade runs, and the create calls must come first, because validateUpgrade reads the
 * collected state from the entities, upgradeEntities and upgradeLinks fields. The remaining
 * NetworkService methods do nothing.
 */
package com.valvalia.pm.vmm.service;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.GomletUpgradeException;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.pm.vmm.service.spi.network.NetworkService;
import com.valvalia.pm.vmm.service.spi.network.exception.ContextCreationException;
import com.valvalia.pm.vmm.service.spi.network.exception.CreateEntityLinkException;
import com.valvalia.pm.vmm.service.spi.network.exception.DeleteEntityException;
import com.valvalia.pm.vmm.service.spi.network.exception.DeleteInstanceException;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityContextData;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityData;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityLinkData;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetworkServiceUpgradeVerifier extends ServiceImpl
implements NetworkService  {


	private static final CTLogger ctlogger = LoggingManager.getLogger(NetworkServiceUpgradeVerifier.class);
	/**
	 * Entity names in the order createEntities received them. A name passed twice appears twice
	 * here, while upgradeEntities keeps only the last definition for it, so that entity's links
	 * are checked twice.
	 */
	private List<String> entities = new ArrayList<String>();
	/**
	 * Must be set before loadEntityData runs, because its ID is concatenated into the query; if it
	 * is null, getID throws a NullPointerException.
	 */
	TPModuleInfo installedTpModule = null; //This is used for loading the currently installed entities
	/**
	 * Receives every new, removed and changed entity and link, plus the exceptions for changes
	 * that clash; it must be set before validateUpgrade.
	 */
	private TpUpgradeDifference upgradeDiff;	
	/**
	 * Keyed by entity name, so a later definition with the same name replaces the earlier one.
	 */
	HashMap<String, CreateEntityData> upgradeEntities = new HashMap<String, CreateEntityData>();
	 /**
	  * Keyed by the link's child entity name; each list grows across repeated createEntityLinks
	  * calls.
	  */
	 HashMap<String, ArrayList<CreateEntityLinkData>> upgradeLinks = new HashMap<String, ArrayList<CreateEntityLinkData>>();	

	
	/**
	 * Builds one CreateEntityData per entity mapped to the installed module, keyed by name.
	 * validateUpgrade removes entries from the returned map as it matches them. An SQLException is
	 * logged and rethrown as GomletUpgradeException, and the statement and result set are closed
	 * either way.
	 */
	protected HashMap<String, CreateEntityData> loadEntityData() {
		HashMap<String, CreateEntityData> existingEntities = new HashMap<String, CreateEntityData>();		
		String getEntitiesSQL =	"select a.entity_id, a.entity_name, FDN_ATTR, entity_label, nvl(isgroup,'n') isgroup, entity_desc,  entity_table " +
		", imagekey " +
		", DEFAULTNAMEEXPR " +
		", ENTITY_DESC" +
		", LABELEXPR" +
		", LOCALKEY_TYPE " +
		", ENTITYORDERNUM" + 
		",  ENTITYORDEREXPR " +
		", REPORTNAMEEXPR" +
		", REPORTNAMEHEADER " +
		"from wmn_entity a " +
		", vmm_tp_entity_mapping b " +
		" where a.entity_id = b.entity_id" +
		" and a.entity_name = b.entity_name " +
		" and b.tp_id = "+installedTpModule.getID();
		
		if(logger.isDebug1On()){
			logger.debug1("Looking for entity links for entities for tp module" + installedTpModule);
			logger.debug1(getEntitiesSQL);
		}
		Statement stmt = null;
		ResultSet rSet = null;
		try {
			stmt = getConnection().createStatement();
			rSet = stmt.executeQuery(getEntitiesSQL);			
			while(rSet.next()){
				CreateEntityData tData = new CreateEntityData();
				tData.setDefaultNameExpression(rSet.getString("DEFAULTNAMEEXPR"));
				tData.setDescription(rSet.getString("ENTITY_DESC"));
				String isGroup = rSet.getString("isgroup");
				// Any value other than exactly "n" counts as a group. The query uses nvl to turn a
				// null isgroup into 'n', so isGroup is never null here.
				tData.setGroup(!isGroup.equals("n"));
				tData.setImage(rSet.getString("imagekey"));		
				tData.setLabelExpression(rSet.getString("LABELEXPR"));
				tData.setLocalKeyType(rSet.getString("LOCALKEY_TYPE"));
				tData.setName(rSet.getString("entity_name"));
				// A null ENTITYORDERNUM gives a null order.
				tData.setOrder(rSet.getString("ENTITYORDERNUM") == null ? null : Integer.valueOf(rSet.getString("ENTITYORDERNUM")));
				tData.setOrderExpression(rSet.getString("ENTITYORDEREXPR"));
				tData.setReportNameExpression(rSet.getString("REPORTNAMEEXPR"));
				tData.setReportNameHeader(rSet.getString("REPORTNAMEHEADER"));
				tData.setTable(rSet.getString("entity_table"));
				existingEntities.put(tData.getName(),tData);
				logger.debug1("Found table" + tData.getName());
			}
		} catch (SQLException e) {
			logger.error(e);
			throw new GomletUpgradeException("Failed to get list of current entiies for techpack" + installedTpModule, e);
		}finally{
			WmSqlUtil.close(stmt, rSet);
		}
		return existingEntities;
	}
	
	
	/**
	 * Returns one link per context row of the named entity, with the child always set to
	 * entityName. The outer joins leave technology, vendor, subsystem or qualifier null when the
	 * context lacks them, and leave the parent null when there is no matching parent entity. This
	 * method uses the conn field, whereas loadEntityData calls getConnection().
	 */
	private List<CreateEntityLinkData> getEntityLinks(String entityName) {
		ctlogger.debug1("Searching for links for entity "+entityName);
		List<CreateEntityLinkData> links = new ArrayList<CreateEntityLinkData>();		
		String sql = "select context_name, TECH_NAME, VENDOR_NAME, SUBSYS_NAME , QUAL_NAME, entity_name parent_entity from ( " +
		"SELECT context_name, TECH_NAME, VENDOR_NAME, SUBSYS_NAME , QUAL_NAME, parent_entity_id " +
		"FROM wmn_context , wmd_technology, wm_vendor, wm_subsystem, wm_qualifier, wmn_entity , wmn_entity_context " +
		"where wm_subsystem.subsys_id  (+)= wmn_context.subsys_id " +
		"and wmd_technology.tech_id (+)= wmn_context.tech_id " +
		"and wm_vendor.vendor_id (+)= wmn_context.vendor_id " +
		"and wm_qualifier.qual_id (+)= wmn_context.qual_id " +
		"and wmn_entity.entity_id = wmn_entity_context.entity_id " +
		"and  wmn_entity_context.entity_id = wmn_entity.entity_id " +
		"and wmn_context.context_id = wmn_entity_context.context_id " +
		"and wmn_entity.entity_name = ? " +
		")a , wmn_entity " +
		"where wmn_entity.entity_id (+)= a.parent_entity_id ";

		if(logger.isDebug1On()){
			logger.debug1("Looking for entity links for entity"+entityName);
			logger.debug1(sql);
		}
		PreparedStatement pStmt = null;
		ResultSet rSet = null;
		try {
			pStmt = conn.prepareStatement(sql);
			// The entity name is bound as a parameter rather than concatenated into the SQL.
			pStmt.setString(1, entityName);
			rSet = pStmt.executeQuery();
			while(rSet.next()){
				CreateEntityLinkData link = new CreateEntityLinkData();	
				link.setChild(entityName);
				link.setContext(rSet.getString(1));
				link.setTechnology(rSet.getString(2));
				link.setVendor(rSet.getString(3));
				link.setSubsystem(rSet.getString(4));
				link.setQualifier(rSet.getString(5));
				link.setParent(rSet.getString(6));
				links.add(link);
				ctlogger.debug1(" Found link  " +link);
			}
		} catch (SQLException e) {
			logger.error(e);
			throw new GomletUpgradeException("Failed to get list of existing links ", e);
		}finally{
			WmSqlUtil.close(pStmt, rSet);
		}
		return  links;
	}
	

	
	/**
	 * A null array is ignored, but a null element throws a NullPointerException at getName.
	 */
	@Override
	public void createEntities(CreateEntityData[] entities)	throws VMMException {	
		if (entities == null){
		   return;	
		}
		for (CreateEntityData entity : entities) {
			this.entities.add(entity.getName());
			upgradeEntities.put(entity.getName(), entity);
		}
	}

	@Override
	public void createEntityContexts(CreateEntityContextData[] contexts)
	throws ContextCreationException {
		//NA
	}

	/**
	 * Groups the links by child entity name. A link whose child is null is stored under the null
	 * key, which HashMap allows.
	 */
	@Override
	public void createEntityLinks(CreateEntityLinkData[] mappings)
	throws CreateEntityLinkException {
		if (mappings == null){
			return;	
		}
		for(CreateEntityLinkData link:mappings){
			String entity = link.getChild();		
		    ArrayList<CreateEntityLinkData> linksForEntity = upgradeLinks.get(entity);
		    if(linksForEntity == null){
		    	linksForEntity = new ArrayList<CreateEntityLinkData>();
		    	 upgradeLinks.put(entity,linksForEntity);
		    }
		    linksForEntity.add(link);
		}
	}
	

	
	/**
	 * Runs in three phases. It matches entities by name, reports the stored entities that are no
	 * longer present as removed, and then compares links for each collected entity name. Only the
	 * collected entity names are checked for links. Links given for a child that never went
	 * through createEntities, and links of removed entities, are not compared.
	 */
	public void validateUpgrade(){
		HashMap<String, CreateEntityData> existingEntities = loadEntityData();		 
		
		//Entities	
		for(CreateEntityData upgradeEntity: upgradeEntities.values()){
			// Removing the match leaves existingEntities holding only the stored entities that are
			// absent from the upgrade, and the next block relies on that.
			CreateEntityData existingEntity = existingEntities.remove(upgradeEntity.getName());
			if(existingEntity == null){ //New Entity
				logger.debug1("New Entity "+upgradeEntity.getName());
				upgradeDiff.registerNewEntity(upgradeEntity.getName());
				//Failsafe
				upgradeDiff.checkForObjectClashing(upgradeEntity.getName(), true);
			}else{
				validateUpgrade(existingEntity, upgradeEntity);
				logger.debug1("Updating Entity "+upgradeEntity.getName());
			}
		}
		//Now the existing entries are ones to be deleted
		if(existingEntities.size()>0){
			StringBuffer buf = new StringBuffer();
			for(CreateEntityData existingEntity:existingEntities.values()){
				// Every leftover entity is registered for removal. The ones that clash are also
				// collected so that a single GOM_DEL_ENTITY exception can name them all.
				boolean clashing = upgradeDiff.checkForObjectClashing(existingEntity.getName(), true);
				if(clashing == false){ //If not clashing its safe to delete otherwise its useless to add to configuration diff
					logger.debug1("Entity not clashing so ok to delete "+existingEntity.getName());	
				}else{					
					buf.append(", "+existingEntity.getName());
				}
				upgradeDiff.registerRemoveEntity(existingEntity.getName());
			}
			if(buf.length() > 0){
				// substring(1) drops only the first comma; for example, ", A, B" becomes " A, B",
				// keeping a leading space.
				String str = buf.toString().substring(1);
				logger.debug1("Deleting entities "+str);	
				upgradeDiff.registerException(new GomletUpgradeException(MessageCodes.GOM_DEL_ENTITY, new String[]{str}));
			}
		}
		
		
		
		for(String entityName : entities){
			List<CreateEntityLinkData> existingLinksPerEntity = getEntityLinks(entityName);
			ArrayList<CreateEntityLinkData> upgradeLinksForEntity = upgradeLinks.get(entityName);
		    // upgradeLinksForEntity is null when no links were given for this entity.
		    // getEntityLinks always returns a list, possibly an empty one.
		    validateUpgrade(entityName, upgradeLinksForEntity, existingLinksPerEntity);			
		}
		 
	}

	/**
	 * Cancels out the links present on both sides, then reports the remaining upgrade links as new
	 * and the remaining stored links as removed. Both lists are changed in place, so the matched
	 * links are also removed from the upgradeLinks map, and a second run reports fewer new links.
	 */
	protected void validateUpgrade(String entityName, ArrayList<CreateEntityLinkData> upgradeLinksForEntity, List<CreateEntityLinkData> existingLinksPerEntity) {
		//Links
		//Remove the already existing links
		if (upgradeLinksForEntity != null && existingLinksPerEntity != null){
			// Matches are collected first and removed after the loops, because removing elements
			// while iterating over these lists would throw ConcurrentModificationException.
			List<CreateEntityLinkData> toRemove = new ArrayList<CreateEntityLinkData>();
			List<CreateEntityLinkData> toRemoveNew = new ArrayList<CreateEntityLinkData>();
			// One upgrade link can match several stored links, and the reverse. Every match is
			// removed, and a link added more than once to a removal list is still removed
			// correctly by removeAll.
			for(CreateEntityLinkData link:upgradeLinksForEntity){
				String context = link.getContext(), label = link.getLabel(), parseKey = link.getParseKey();
				for(CreateEntityLinkData existingLink : existingLinksPerEntity){
					// Context, label and parse key are copied from the existing link before equals
					// is called, so these three fields never decide whether two links match. The
					// upgrade link gets its own values back after the loop.
					link.setContext(existingLink.getContext());
					link.setLabel(existingLink.getLabel());
					link.setParseKey(existingLink.getParseKey());
					if(existingLink.equals(link)){
						ctlogger.debug1(" Existing link  " +existingLink);	
						toRemove.add(existingLink);
						toRemoveNew.add(link);
					}
				}
				// Restores the upgrade link's own context, label and parse key, because the
				// matching loop overwrote them.
				link.setContext(context);
				link.setLabel(label);
				link.setParseKey(parseKey);
			}
			existingLinksPerEntity.removeAll(toRemove);
			upgradeLinksForEntity.removeAll(toRemoveNew);
		}
		//Links
		boolean linksAdded = false;
		if (upgradeLinksForEntity != null){
			for(CreateEntityLinkData link:upgradeLinksForEntity){
				linksAdded = true;
				upgradeDiff.registerNewLink(entityName, link.toString());
			}
		}
		boolean linksDeleted = false; 
		if (existingLinksPerEntity != null && existingLinksPerEntity.size() > 0){
			for(CreateEntityLinkData existingLink : existingLinksPerEntity){
				//Existing links not matched by an upgrade link are considered deleted
				linksDeleted = true;
				upgradeDiff.registerRemoveLink(entityName, existingLink.toString());
			}
		}
		
		// Additions alone or removals alone are only registered as links. A change of hierarchy is
		// flagged only when both happen, and only if the entity clashes.
		if(linksDeleted && linksAdded){
			boolean clashing = upgradeDiff.checkForObjectClashing(entityName, true);
			if(clashing){
				upgradeDiff.registerException(new GomletUpgradeException(MessageCodes.GOM_CHANGE_HIER, new String[]{entityName}));	
			}else{
				logger.debug1("Entity " +entityName +"not clashing Change of Hierarchy allowed");
			}
		}
		
	}
	
	
	/**
	 * Compares the attributes of an entity present on both sides. The length checks treat any text
	 * that compareAttr put into errMsg as a difference.
	 */
	protected void validateUpgrade(CreateEntityData existingEntity,
			CreateEntityData upgradeEntity) {
		StringBuffer errMsg = new StringBuffer();		
		// The table is compared on its own first, so a changed table alone can raise
		// GOM_CHANGE_ENTITY when the entity clashes. Its text stays in errMsg and is reported
		// again below.
		TpUpgradeDifference.compareAttr(upgradeEntity.getTable(), existingEntity.getTable(), "Entity_Table", errMsg);
		if(errMsg.length()>0){
			boolean clashing = upgradeDiff.checkForObjectClashing(existingEntity.getName(), true);
			if(clashing){
				upgradeDiff.registerException(new GomletUpgradeException(MessageCodes.GOM_CHANGE_ENTITY, new String[]{existingEntity.getName(), errMsg.toString()}));	
			}
		}		
		TpUpgradeDifference.compareAttr(upgradeEntity.getDefaultNameExpression(), existingEntity.getDefaultNameExpression(), "DefaultNameExpr", errMsg);
		TpUpgradeDifference.compareAttr(upgradeEntity.getDescription(), existingEntity.getDescription(), "Entity_Desc", errMsg);
		TpUpgradeDifference.compareAttr(upgradeEntity.getOrderExpression(), existingEntity.getOrderExpression(), "EntityOrderExpr", errMsg);
		TpUpgradeDifference.compareAttr(upgradeEntity.getOrder(), existingEntity.getOrder(), "EntityOrderNum", errMsg);
		TpUpgradeDifference.compareAttr(upgradeEntity.isGroup(), existingEntity.isGroup(), "Group", errMsg);
		TpUpgradeDifference.compareAttr(upgradeEntity.getImage(), existingEntity.getImage(), "ImageKey", errMsg);
		TpUpgradeDifference.compareAttr(upgradeEntity.getLabelExpression(), existingEntity.getLabelExpression(), "LabelExpr", errMsg);
		TpUpgradeDifference.compareAttr(upgradeEntity.getLocalKeyType(), existingEntity.getLocalKeyType(), "localkeytype", errMsg);
		TpUpgradeDifference.compareAttr(upgradeEntity.getReportNameExpression(), existingEntity.getReportNameExpression(), "ReportNameExpr", errMsg);
		TpUpgradeDifference.compareAttr(upgradeEntity.getReportNameHeader(), existingEntity.getReportNameHeader(), "ReportNameHeader", errMsg);
		//If any difference is there register informational messages
		if(errMsg.length() > 0){
			upgradeDiff.registerDiffEntity(upgradeEntity.getName(), errMsg.toString());
		}
	}
	
	
	
	public TPModuleInfo getInstalledTpModule() {
		return installedTpModule;
	}

	public void setInstalledTpModule(TPModuleInfo installedTpModule) {
		this.installedTpModule = installedTpModule;
	}

	public TpUpgradeDifference getUpgradeDiff() {
		return upgradeDiff;
	}

	public void setUpgradeDiff(TpUpgradeDifference upgradeDiff) {
		this.upgradeDiff = upgradeDiff;
	}

	/**
	 * This method and the three below do nothing, so they never change stored entities, instances,
	 * or the dictionary service.
	 */
	@Override
	public void deleteEntities(TPModuleInfo tpModuleInfo)
	throws DeleteEntityException {
		//NA
		
	}

	@Override
	public void rebindInstances(TPModuleInfo tpModuleInfo)
	throws DeleteInstanceException {
		//NA
	}

	@Override
	public void setDictionaryService(DictionaryService dictionaryService) {
		//NA
		
	}

	@Override
	public void setTPModuleInfo(TPModuleInfo tpModuleInfo) {
		//NA		
	}
	
	

}
