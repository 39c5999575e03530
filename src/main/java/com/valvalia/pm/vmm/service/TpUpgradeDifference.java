/*
 * Accumulates differences that callers register while a tech pack upgrade is compared:
 * dependencies, entities, links and attributes that are new, removed or changed, plus the upgrade
 * exceptions raised. toString renders everything as a localised indented text report in a fixed
 * order of sections. Clash checks query the database for other tech packs that already map fields
 * of an entity and cache one result per entity name. conn, dictService and installedTpModule must
 * be set before the first clash check, and a check with exception registration records a clash
 * exception for getException and the report.
 */
package com.valvalia.pm.vmm.service;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.GomletUpgradeException;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TpUpgradeDifference {
    private DictionaryService dictService = null;
    
    
    
	public DictionaryService getDictService() {
		return dictService;
	}
	
	
	
	public void setDictService(DictionaryService dictService) {
		this.dictService = dictService;
	}



	/**
	 * Per-entity clash result: whether any other tech pack maps fields of the entity, the names of
	 * those packs, and whether a clash exception was registered for it.
	 */
	class ClashingInfo {
		
		public ClashingInfo(){
			isClashing = false;
			exceptionRegistered = false;
			clashingTps = new ArrayList<String>();
		}
		List<String> clashingTps;
		boolean exceptionRegistered;
		boolean isClashing;
	}
	
	private static final CTLogger logger = LoggingManager
			.getLogger(TpUpgradeDifference.class);
     // EntityName -> AttrName, Attr differences
	private HashMap<String, HashMap<String, String>> diffAttrs = new HashMap<String, HashMap<String, String>>();
	// EntityName -> AttrName
	private HashMap<String, List<String>> newAttrs = new HashMap<String, List<String>>();
	// EntityName -> AttrName
	private HashMap<String, List<String>> removeAttrs = new HashMap<String, List<String>>();
	// EntityName -> LinkName
	private HashMap<String, List<String>> newLinks = new HashMap<String, List<String>>();
	// EntityName -> LinkName
	private HashMap<String, List<String>> removeLinks = new HashMap<String, List<String>>();
	private List<String> newEntities = new ArrayList<String>(); 
	private List<String> removeEntities = new ArrayList<String>();
	// EntityName -> Difference
	private HashMap<String, List<String>> updatedEntities = new HashMap<String, List<String>>();
	private List<String> newDependencies = new ArrayList<String>();
	private List<String> removedDependencies = new ArrayList<String>();
	
	/**
	 * Cache keyed by the entity name exactly as passed, while the query compares names in upper
	 * case, so "Abc" and "ABC" each run their own query.
	 */
	HashMap<String, ClashingInfo> clashingEntities = new HashMap<String, ClashingInfo>();
	
	private List<GomletUpgradeException> exceptions = new ArrayList<GomletUpgradeException>();
	/**
	 * Only getClashingInfo uses this; the no-argument constructor leaves it null.
	 */
	Connection conn = null;
	TPModuleInfo installedTpModule = null;
	/**
	 * -1 means not yet fetched. The first clash check loads it from dictService and later checks
	 * reuse it.
	 */
	int userDefinedTP = -1;

	
	public TpUpgradeDifference(){
		
	}
		
	public TpUpgradeDifference(Connection conn){
		this.conn = conn;
	}
	
    /**
     * A second diff for the same entity and attribute replaces the first, because attributes are
     * map keys.
     */
    public void registerDiffAttr(String entity, String name, String diff){
        HashMap<String, String> diffs = diffAttrs.get(entity);
        if(diffs == null){
            diffs = new HashMap<String,String>(); 
            diffAttrs.put(entity, diffs);
        }
        diffs.put(name,diff);
    }

    /**
     * Duplicate names are kept, and each one is printed in the report.
     */
    public void registerNewAttr(String entity, String name){
        List<String> diffs = newAttrs.get(entity);
        if(diffs == null){
            diffs = new ArrayList<String>(); 
            newAttrs.put(entity, diffs);
        }
        diffs.add(name);
    }

    public void registerRemoveAttr(String entity, String name){
        List<String> diffs = removeAttrs.get(entity);
        if(diffs == null){
            diffs = new ArrayList<String>(); 
            removeAttrs.put(entity, diffs);
        }
        diffs.add(name);
    }

    public void registerNewLink(String entity, String name){
        List<String> diffs = newLinks.get(entity);
        if(diffs == null){
            diffs = new ArrayList<String>(); 
            newLinks.put(entity, diffs);
        }
        diffs.add(name);
    }

    public void registerRemoveLink(String entity, String name){
        List<String> diffs = removeLinks.get(entity);
        if(diffs == null){
            diffs = new ArrayList<String>(); 
            removeLinks.put(entity, diffs);
        }
        diffs.add(name);
    }

    /**
     * Differences accumulate in order for each entity; duplicates are kept.
     */
    public void registerDiffEntity(String entity, String diff){
        
        List<String> diffs = updatedEntities.get(entity);
        if(diffs == null){
            diffs = new ArrayList<String>(); 
            updatedEntities.put(entity, diffs);
        }
        diffs.add(diff);
    }

    

    /**
     * Entities and dependencies go into plain lists, printed in registration order with duplicates
     * kept.
     */
    public void registerNewEntity(String name){
    	newEntities.add(name);
    } 

    public void registerRemoveEntity(String name){
    	removeEntities.add(name);
    } 
    
    
    public void registerException(GomletUpgradeException exception){
    	exceptions.add(exception);
    }
    
    public List<GomletUpgradeException> getExceptions(){
    	return exceptions;
    }

    public void registerNewDepenency(String name){
    	newDependencies.add(name);
    }
    
    public void registerRemoveDepenency(String name){
    	removedDependencies.add(name);
    }

    /**
     * For the list [clash A, other B, clash C] this returns B. It falls back to the first entry
     * only when every exception is a clashing one.
     */
    public GomletUpgradeException getException(){
    	if(exceptions == null || exceptions.size() == 0) return null;
    	
        GomletUpgradeException first = exceptions.get(0);
    	
    	// prefer the first exception that is not a clashing one
    	for( GomletUpgradeException exception : exceptions ){
    		if(exception.getMessageCode() != MessageCodes.GOM_UPGRADE_CLASHING){
    			return exception;
    		}
    	}
    	
        return first;    	
    }    
    
    
	/**
	 * Compares toString values case-insensitively, treating null as an empty string, so null
	 * equals "" and "ABC" equals "abc". On a mismatch it appends "  name existing -> upgrade"
	 * using the raw objects, so a null side prints as "null". It returns true when the values are
	 * equal.
	 */
	public static boolean compareAttr(Object upgradeAttr,
			Object existingAttr, String attrName, StringBuffer diff) {
		boolean equals = true;

		String stringA = "";
		if (null != upgradeAttr)
			stringA = upgradeAttr.toString();
		String stringB = "";
		if (null != existingAttr)
			stringB = existingAttr.toString();
		if (!stringA.equalsIgnoreCase(stringB))
			equals = false;
		if (!equals)
			diff.append("  " + attrName + " " + existingAttr + " -> "
					+ upgradeAttr + "\n");

		return equals;

	}

    /**
     * Every section prints a localised header followed by either its items or a localised "none"
     * message. The clashing section is the exception and appears only once some entity has been
     * checked.
     */
    public String toString(){
        StringBuffer diffBuffer = new StringBuffer();
        //Dependencies
        printInfo(newDependencies, diffBuffer, MessageCodes.GOM_DIFF_NEWDEP, MessageCodes.GOM_DIFF_NO_NEWDEP);
        printInfo(removedDependencies, diffBuffer, MessageCodes.GOM_DIFF_REMOVEDDEP, MessageCodes.GOM_DIFF_NO_REMOVEDDEP);
        
        //Entities/Fields
        printUpdatedFields(diffBuffer);
        printInfo(newAttrs, diffBuffer, MessageCodes.GOM_DIFF_NEWATTR, MessageCodes.GOM_DIFF_NO_NEWATTR);
        printInfo(removeAttrs, diffBuffer, MessageCodes.GOM_DIFF_REMATTR, MessageCodes.GOM_DIFF_NO_REMATTR);
        printInfo(newLinks, diffBuffer, MessageCodes.GOM_DIFF_NEWLINK, MessageCodes.GOM_DIFF_NO_NEWLINK);
        printInfo(removeLinks, diffBuffer, MessageCodes.GOM_DIFF_REMLINK, MessageCodes.GOM_DIFF_NO_REMLINK);
        printInfo(newEntities, diffBuffer, MessageCodes.GOM_DIFF_NEWENTITY, MessageCodes.GOM_DIFF_NO_NEWENTITY);
        printInfo(removeEntities, diffBuffer, MessageCodes.GOM_DIFF_REMENTITY, MessageCodes.GOM_DIFF_NO_REMENTITY);
        printInfo(updatedEntities, diffBuffer, MessageCodes.GOM_DIFF_UPDATEDENTITIES, MessageCodes.GOM_DIFF_NO_UPDATEDENTITIES);

        //Exceptions
        printExceptions(diffBuffer);
        printClashingInfo(diffBuffer);
        return diffBuffer.toString();
    }    
    
    /**
     * Each diff text is trimmed and its inner newlines are indented, so multi-line diffs from
     * compareAttr stay nested under their attribute. Entities and attributes come out in HashMap
     * iteration order.
     */
    public void printUpdatedFields(StringBuffer diffBuffer){
    	diffBuffer.append("\n" + logger.localise(MessageCodes.GOM_DIFF_DIFFATTR, new Object[0]) + "\n");
        if(diffAttrs.size() > 0){
        	// Entity -> Attrs
            Iterator<String> diffAttrsIter = diffAttrs.keySet().iterator();
            while(diffAttrsIter.hasNext()){
                String entity = diffAttrsIter.next();
                diffBuffer.append("\t" + entity + "\n");
                // AttrName -> diff structure
                Map<String, String> attrMap = diffAttrs.get(entity);
                Iterator<String> attrMapIter = attrMap.keySet().iterator();
                while(attrMapIter.hasNext()){
                	String attribute = attrMapIter.next();
                    diffBuffer.append("\t\t" + attribute.trim() + " - \n");
                    String diff = attrMap.get(attribute).trim();
                    diff = diff.replace("\n", "\n\t\t\t" );
                    diffBuffer.append("\t\t\t(" + diff + ")\n");
                }
            }
        }
        else{
        	diffBuffer.append("\t" + logger.localise(MessageCodes.GOM_DIFF_NO_DIFFATTR, new Object[0]) + "\n");
        }
    }

    /**
     * Map variant: prints each entity on its own line with its registered names indented beneath
     * it.
     */
    private void printInfo(HashMap<String, List<String>> objsPerEntity, StringBuffer diffBuffer, int headerMsgCode, int emptyMsgCode){
    	diffBuffer.append("\n" + logger.localise(headerMsgCode, new Object[0]) + "\n");
        if(objsPerEntity.size() > 0){
        	// Entity -> names
            Iterator<String> objsPerEntityIter = objsPerEntity.keySet().iterator();
            while(objsPerEntityIter.hasNext()){
                String entity = objsPerEntityIter.next();
                diffBuffer.append("\t" + entity + "\n");
                // names registered for the entity
                List<String> attrList = objsPerEntity.get(entity);
                Iterator<String> attrListIter = attrList.iterator();
                while(attrListIter.hasNext()){
                	String attribute = attrListIter.next(); 
                    diffBuffer.append("\t\t" + attribute.trim() + "\n");
                }
            }
        }
        else{
        	diffBuffer.append("\t" + logger.localise(emptyMsgCode, new Object[0]) + "\n");
        }
    }
    

    public void printInfo(List<String> entities, StringBuffer diffBuffer, int headerMsgCode, int emptyMsgCode){
    	diffBuffer.append("\n" + logger.localise(headerMsgCode, new Object[0]) + "\n");
        if(entities.size() > 0){
            Iterator<String> entitiesIter = entities.iterator();
            while(entitiesIter.hasNext()){
            	diffBuffer.append("\t" + entitiesIter.next().trim() + "\n");
            }   
        }
        else{
        	diffBuffer.append("\t" + logger.localise(emptyMsgCode, new Object[0]) + "\n");
        }       
    }
    
    /**
     * Clashing exceptions are skipped here because printClashingInfo lists them. If every
     * exception is a clashing one, this section shows its header with nothing under it, since the
     * "none" message depends only on the list being empty.
     */
    public void printExceptions(StringBuffer diffBuffer){
    	diffBuffer.append("\n" + logger.localise(MessageCodes.GOM_DIFF_EXCEPTIONS, new Object[0]) + "\n");
        if(exceptions.size() > 0){
            Iterator<GomletUpgradeException> exceptionIter = exceptions.iterator();
            while(exceptionIter.hasNext()){
            	GomletUpgradeException exception = exceptionIter.next();
            	if(exception.getMessageCode() != MessageCodes.GOM_UPGRADE_CLASHING){
	            	String msg = exception.getMessage().trim();
	            	msg = msg.replaceAll("\n", "\n\t\t");
	            	diffBuffer.append("\t" + msg + "\n");
            	}
            }            
        }
        else{
        	diffBuffer.append("\t" + logger.localise(MessageCodes.GOM_DIFF_NO_EXCEPTIONS, new Object[0]) + "\n");
        }        
    }
    /**
     * The header is printed whenever any entity has been checked. An entity is listed, with its
     * clashing packs, only when it clashed and a check with regException true marked it.
     */
    public void printClashingInfo(StringBuffer diffBuffer){
    	
    	if(clashingEntities.size() > 0){
    		diffBuffer.append("\n\t" + logger.localise(MessageCodes.GOM_DIFF_CLASHING, new Object[0]) + "\n");
    		for(String entity : clashingEntities.keySet()){
    			ClashingInfo clashingInfo = clashingEntities.get(entity);
    			if(clashingInfo.isClashing && clashingInfo.exceptionRegistered){
    				diffBuffer.append("\t\t" + entity +"\n");
    				for( String tp : clashingInfo.clashingTps ){
    					diffBuffer.append("\t\t\t" + tp +"\n");
    				}
    			}
        	}
        }
    }
    
    /**
     * Returns the cached or freshly queried clash state. Each call with regException true on a
     * clashing entity registers another exception, so repeated calls add repeated entries.
     */
    public boolean checkForObjectClashing(String entityName, boolean regException){
    	
    	ClashingInfo clashingInfo = getClashingInfo(entityName);
	
    	if (regException && clashingInfo.isClashing )
    		{
    		clashingInfo.exceptionRegistered = true;
    		registerException(new GomletUpgradeException(MessageCodes.GOM_UPGRADE_CLASHING,new Object[]{entityName, clashingInfo.clashingTps}));
    		}
    	return clashingInfo.isClashing;
    }
    
	/**
	 * Uses the cached result when there is one; otherwise it queries the database. A VMMException
	 * or SQLException ends the check with a GomletUpgradeException.
	 */
	public ClashingInfo getClashingInfo(String entityName) {
		ClashingInfo clashingInfo  = clashingEntities.get(entityName);
        if (clashingInfo != null) return clashingInfo;
        
        // look up the user tech pack once; a failure fails the check as an SQL failure does
        if(userDefinedTP == -1) {
        	try
        	{
        		userDefinedTP = dictService.getUserTechPack();
        	}
        	catch (VMMException ve)
        	{
        		throw new GomletUpgradeException("Failed to check for object clashing for " + installedTpModule, ve);
        	}
        }
        clashingInfo = new ClashingInfo();

        
        // Selects the distinct names of catalog entries not flagged as uninstalled, other than the
        // installed module and the user tech pack, that map a field of an entity whose name
        // matches the given one case-insensitively.
        String sql = "select unique(tpmname) from vmm_catalog , vmm_tp_field_mapping, wmn_entity " +
					" where vmm_tp_field_mapping.tp_id ! = ?" +
				     " and  vmm_catalog.tp_id = vmm_tp_field_mapping.tp_id " +
                     " and vmm_tp_field_mapping.FIELD_ID in "+
                     " (select field_id from wmd_dict_field, wmn_entity where "+
                     "    wmd_dict_field.entity_id = wmn_entity.entity_id and"+
                     " upper(wmn_entity.entity_name) = upper(?) )" +
                     " and upper(UNINSTALLED_FLAG) = 'N'"+
                     " and vmm_catalog.tp_id != ? ";

        logger.debug1("Checking that entity has not already been created by another techpack " + entityName);
        PreparedStatement stmt = null;
        ResultSet rSet = null;
        clashingInfo.isClashing = false;
        clashingInfo.exceptionRegistered = false;
        
        try {
            stmt = conn.prepareStatement(sql);
            // Parameter order: 1 is the installed module id, 2 is the entity name and 3 is the
            // user tech pack id.
            stmt.setInt(1,installedTpModule.getID());
            stmt.setString(2, entityName);
            stmt.setInt(3,userDefinedTP);
            rSet = stmt.executeQuery();
            while(rSet.next()){
            	String tpName = rSet.getString(1);
            	clashingInfo.isClashing = true;
            	clashingInfo.clashingTps.add(tpName);
            }
        }
        catch(SQLException e){
            throw new GomletUpgradeException("Failed to check for object clashing for " + installedTpModule, e );
        }
        finally{
            WmSqlUtil.close(stmt, rSet);
        }
        // Only successful lookups are cached; after a failure the next call runs the query again.
        clashingEntities.put(entityName, clashingInfo);
        return clashingInfo;
	}
	
	public TPModuleInfo getInstalledTpModule() {
		return installedTpModule;
	}
	
	public void setInstalledTpModule(TPModuleInfo installedTpModule) {
		this.installedTpModule = installedTpModule;
	}    
  
}
