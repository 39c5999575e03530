/*
 * Writes a tech pack's network model to the database through stored procedure calls on the
 * connection conn, binding arguments with setParameter and running them with executeStatement.
 * Contexts, links and entities are each inserted from an array by preparing one call and rebinding
 * its parameters for every element. Entity creation also looks up an FDN attribute for each
 * entity's table with a separate function call, then registers the entity with the dictionary
 * service. setTPModuleInfo and setDictionaryService must be called before createEntities, which
 * reads both fields. SQL failures are wrapped in service exceptions that carry the element being
 * processed when there is one.
 */
package com.valvalia.pm.vmm.service;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.pm.vmm.service.spi.network.NetworkService;
import com.valvalia.pm.vmm.service.spi.network.exception.ContextCreationException;
import com.valvalia.pm.vmm.service.spi.network.exception.CreateEntityLinkException;
import com.valvalia.pm.vmm.service.spi.network.exception.DeleteEntityException;
import com.valvalia.pm.vmm.service.spi.network.exception.DeleteInstanceException;
import com.valvalia.pm.vmm.service.spi.network.exception.EntityCreationException;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityContextData;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityData;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityLinkData;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * An implementation of the {@link NetworkService}. This class is configured to
 * a data source using stored procedures.
 */
public class NetworkServiceImpl extends ServiceImpl implements NetworkService {

	/**
	 * The name of the ROOT entity
	 */
	public static final String ROOT = "Root";

	//store proc to add 1 context into TP DB
	private static final String ADD_CONTEXT = "begin pkg_tpdeploy.create_entity_ctx(?, ?); end;";
	
	//store proc to add an entity
	private static final String ADD_ENTITY = 
		"begin " +
			"vmm_tp_network_pkg.create_entity(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?); " +
		"end;";
	
	//store proc to delete all entities in a tech pack
	private static final String DELETE_ENTITIES = "begin vmm_tp_network_pkg.delete_entities(?); end;";
	
	//store proc to rebind instances in a tech pack.
	private static final String REBIND_INSTANCES = "begin vmm_tp_network_pkg.rebind_instances(?); end;";

	//stored procedure to add an entity link
	private static final String ADD_LINK = 
			"begin " +
				"vmm_tp_network_pkg.add_entity_link(?, ?, ?, ?, ?, ?, ?, ?); " +
			"end;";

	//stored procedure to retrieve the fdn attr.
	private static final String RETRIEVE_FDN_ATTR = "{? = call vmm_tp_network_pkg.retrieve_fdn_attr_value(?) }";
	
    /**
     * Set through setDictionaryService; createEntities registers each entity here right after its
     * insert executes.
     */
    DictionaryService dictionaryService;

	/**
	 * Supplies the tech pack ID bound as the first argument of every create_entity call, so
	 * createEntities needs it set before it runs.
	 */
	private TPModuleInfo tpModuleInfo = null;
	
    /**
     * Used next to logger, which is not declared in this class.
     */
    private static final CTLogger ctlogger = LoggingManager.getLogger(NetworkServiceImpl.class);
    
	public void setDictionaryService(DictionaryService dictionaryService) {
		this.dictionaryService = dictionaryService;
	}
	

	public NetworkServiceImpl() {
		super();
	}


	/*
	 * (non-Javadoc)
	 * @see com.valvalia.pm.vmm.service.spi.network.NetworkService#createEntityContexts(com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityContextData[])
	 */
	public void createEntityContexts(CreateEntityContextData[] contexts) 	throws ContextCreationException 	{
		
		int i = 0;
		CallableStatement stmt = null;
		// Kept only so the error log can name the procedure that failed.
		String sp = ADD_CONTEXT;
		
		try {
			// Prepared once and reused; each iteration overwrites both parameters before
			// executing.
			stmt = conn.prepareCall(ADD_CONTEXT);
			for ( i = 0; i < contexts.length; i++ ) 			{
				logger.debug1("Adding a context :" + contexts[i].getName());
				setParameter(stmt, 1, "pName", contexts[i].getName());
				setParameter(stmt, 2, "pUse", contexts[i].getUse());
				executeStatement(stmt);
			}
			stmt.close();
		} catch (SQLException ex) 		{
			// The logged and thrown context is contexts[i] at the point of failure; if prepareCall
			// itself fails, i is still 0. Past the last context (the close failed, or the array is
			// empty) none is named.
			ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE,
					  		new Object[] { new Integer(ex.getErrorCode()), ex.getMessage(), sp, i < contexts.length ? contexts[i].getName() : null});	

			throw new ContextCreationException(ex, i < contexts.length ? contexts[i] : null);
		}
		finally 		{
			WmSqlUtil.close(stmt);
		}
		
	}
	/*
	 * (non-Javadoc)
	 * @see com.valvalia.pm.vmm.service.spi.network.NetworkService#createEntityLinks(com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityLinkData[])
	 */
	public void createEntityLinks(CreateEntityLinkData[] mappings) 			throws CreateEntityLinkException 			{
		// Reads mappings.length before the try, so a null array fails here with a
		// NullPointerException rather than a CreateEntityLinkException.
		ctlogger.debug4("createEntityLinks() link count: " + mappings.length);
		
		CallableStatement stmt = null;
		int i = 0;
		String sp = ADD_LINK;
		try {
			stmt = conn.prepareCall(sp);
			//add a link.
			for ( i = 0; i < mappings.length; i++ ) {
				
				logger.debug1("Adding an entity link for entity " + mappings[i].getChild());
				// Bindings follow add_entity_link's eight placeholders in order: child entity,
				// context, parent and parse key, then technology, vendor, subsystem and qualifier.
				setParameter(stmt, 1, "entity", mappings[i].getChild());
				setParameter(stmt, 2, "context", mappings[i].getContext());
				
				setParameter(stmt, 3, "parent", mappings[i].getParent());
				setParameter(stmt, 4, "parsekey", mappings[i].getParseKey());
				
				setParameter(stmt, 5,"pTechnology",mappings[i].getTechnology());
				setParameter(stmt, 6,"pVendor",mappings[i].getVendor());
				setParameter(stmt, 7,"pSubsystem",mappings[i].getSubsystem());
				setParameter(stmt, 8,"pQualifer",mappings[i].getQualifier());
							
				executeStatement(stmt);
			}
			

			stmt.close();
		} catch (SQLException ex)		{
			// A failure in prepareCall reports mappings[0]; past the last link (the close failed,
			// or the array is empty) none is named.
			throw new CreateEntityLinkException(ex, i < mappings.length ? mappings[i] : null);
		} finally 		{
			WmSqlUtil.closeStatement(stmt);
		}
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.valvalia.pm.vmm.service.spi.network.NetworkService#createEntities(com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityData[])
	 */
	public void createEntities(CreateEntityData[] entities) throws VMMException {
		// The guard also means tpModuleInfo is only read here when debug4 logging is on.
		if (ctlogger.isDebug4On()) {
			ctlogger.debug4("Adding entities for tech pack " + tpModuleInfo.getTPModuleIdentifier() + " size: " + entities.length);
		}
		String fdnAttr = null;
		
		CallableStatement stmt = null;
		int i = 0;
		String sp = ADD_ENTITY;
		try {
			stmt = conn.prepareCall(sp);
			for ( i = 0; i < entities.length; i++ ) {
				
				logger.debug1("createEntities() adding entity: " + entities[i].getName());
				// Every row is tied to the tech pack held in the tpModuleInfo field, not to any
				// value carried by the entity itself.
				setParameter(stmt, 1, "pTP_id", tpModuleInfo.getID());
				setParameter(stmt, 2, "pName", entities[i].getName());
				setParameter(stmt, 3, "pDesc", entities[i].getDescription());
				
				setParameter(stmt, 4, "pDefNameExpr", entities[i].getDefaultNameExpression());
				setParameter(stmt, 5, "pLabelExpr", entities[i].getLabelExpression());
				setParameter(stmt, 6, "pRepNameExpr", entities[i].getReportNameExpression());
				setParameter(stmt, 7, "pRepNameHdr", entities[i].getReportNameHeader());
				// A missing order is sent as 0, so an entity with order 3 binds 3 and one without
				// an order binds 0.
				if (entities[i].getOrder()!=null){
					stmt.setInt(8, entities[i].getOrder().intValue());
				}else{
					stmt.setInt(8, 0);
				}
			
				
				setParameter(stmt, 9, "pImage", entities[i].getImage());	
				setParameter(stmt, 10, "pLclKeyType", entities[i].getLocalKeyType());	
				
				
				setParameter(stmt, 11, "pEntityOrderExpr", entities[i].getOrderExpression());	
				setParameter(stmt, 12, "pVendorName", entities[i].getVendor());
				
				setParameter(stmt, 13, "pEntityTable", entities[i].getTable());
				
				// One extra database round trip per entity, on its own statement, so the thirteen
				// parameters already bound on stmt are untouched.
				fdnAttr = retrieveFDNAttr(entities[i].getTable());

				// Null and empty results are treated alike: "" from the lookup binds SQL null as
				// the fourteenth argument.
				if (fdnAttr != null && !fdnAttr.equals("")) {

					setParameter(stmt, 14, "pFDNAttr", fdnAttr);
					logger.debug4("Retrieved fdnAttr " + fdnAttr + " from " + entities[i].getTable()
							+ " for entity " + entities[i].getName());
				}
				else {

					setParameter(stmt, 14, "pFDNAttr", null);
				}
				
				// Registration follows a successful insert, so an entity whose call threw is never
				// registered.
				executeStatement(stmt);
				
				//Entity registration here.
				dictionaryService.registerEntity(entities[i]);
			}
			

			stmt.close();
		} catch (SQLException ex) {
			ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE,
					  		new Object[] { new Integer(ex.getErrorCode()), ex.getMessage(), sp, i < entities.length ? entities[i].getName() : null});	
			// The entity is attached only when the loop was still inside the array; a lookup
			// failure inside retrieveFDNAttr is already wrapped as VMMException there and does not
			// reach this catch.
			throw new EntityCreationException(ex, i < entities.length ? entities[i] : null);
		}
		finally {
			WmSqlUtil.closeStatement(stmt);
		}
		
	}

	
	

	/**
	 * Must be called before createEntities, whose loop reads this field for every entity.
	 */
	public void setTPModuleInfo(TPModuleInfo tpModuleInfo){
		this.tpModuleInfo = tpModuleInfo;
	}

	/*
	 * (non-Javadoc)
	 * @see com.valvalia.pm.vmm.service.spi.network.NetworkService#deleteEntities(com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo)
	 */
	public void deleteEntities(TPModuleInfo tpModuleInfo) throws DeleteEntityException {
		logger.debug1("deleteEntities() for tech pack: " + tpModuleInfo);
		
		CallableStatement stmt = null;
		try {

			stmt = conn.prepareCall(DELETE_ENTITIES);
			// Uses the tech pack passed in, not the tpModuleInfo field set by setTPModuleInfo.
			stmt.setInt(1, tpModuleInfo.getID());
			executeStatement(stmt);
			
			stmt.close();

		} catch (SQLException ex) 		{
			// Unlike the other methods, nothing is logged here and no element is attached to the
			// exception.
			throw new DeleteEntityException(ex);
		} finally {
			WmSqlUtil.closeStatement(stmt);
		}
	}



	/*
	 * (non-Javadoc)
	 * @see com.valvalia.pm.vmm.service.spi.network.NetworkService#rebindInstances(com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo)
	 */
	public void rebindInstances(TPModuleInfo tpModuleInfo) throws DeleteInstanceException {
	
    	
    	CallableStatement stmt = null;
    	try {
    		// Name and ID appear in the debug line, while a failure is logged with the tech pack
    		// identifier instead.
    		logger.debug1("Rebinding instances for techpack  " + tpModuleInfo.getName() + "id: " + tpModuleInfo.getID());
    		stmt = conn.prepareCall(REBIND_INSTANCES);
    		stmt.setInt(1, tpModuleInfo.getID());
    		executeStatement(stmt);
    		stmt.close();
		}
		catch (SQLException e) {
			ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE,
					new Object[] { new Integer(e.getErrorCode()), e.getMessage(), REBIND_INSTANCES, tpModuleInfo.getTPModuleIdentifier()});
			// A rebind failure is reported to callers as DeleteInstanceException.
			throw new DeleteInstanceException(e);
		} finally {

			WmSqlUtil.closeStatement(stmt);
		}
	}

	/**
	 * Retrieves the FDN attribute for a node component table from the database.
	 * 
	 * @param ncTableName the name of the table of the node component.
	 * @return The FDN attribute resolved by the database, or null.
	 * @throws VMMException if the stored procedure call fails
	 */
	public String retrieveFDNAttr(String ncTableName) throws VMMException 	{
		logger.debug1("retrieveFDNAttr() for table : " + ncTableName);

		CallableStatement stmt = null;
		String fdnAttr = null;
		try {

			logger.debug4("fdnAttr ncTableName " + ncTableName);
			stmt = conn.prepareCall(RETRIEVE_FDN_ATTR);
			// In the function-call syntax the return value is placeholder 1, so it must be
			// registered as an out parameter before execution and the table name goes in
			// placeholder 2.
			stmt.registerOutParameter(1, Types.VARCHAR);
			setParameter(stmt, 2, "pTableName", ncTableName);
			executeStatement(stmt);

			// getString returns null when the function returns SQL NULL, which createEntities then
			// binds as a null FDN attribute.
			fdnAttr = stmt.getString(1);
		} catch (SQLException ex) 		{
			// Logged through logger rather than ctlogger, and without the table name that was
			// being looked up.
			logger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[] { new Integer(ex.getErrorCode()),
							ex.getMessage(), RETRIEVE_FDN_ATTR });
			throw new VMMException(ex);
		} finally {
			WmSqlUtil.closeStatement(stmt);
		}
		return fdnAttr;
	}

}
