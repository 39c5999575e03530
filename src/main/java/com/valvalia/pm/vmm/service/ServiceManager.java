/*
 * Creates one instance of each service implementation on a single JDBC connection and hands them
 * out through typed getters or an integer type code. The constructor gives every service that
 * connection and gives the regular network service the dictionary service. When a configuration
 * directory is given, it also tries to load field aggregator defaults from a properties file
 * there. An unreadable file or a VMMException while loading only logs a warning and leaves the
 * defaults null. The upgrade validation flag is set after construction, and it makes lookups for
 * codes 200 and 300 return the verifier instances instead.
 */
package com.valvalia.pm.vmm.service;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.dictionary.NCFieldAggregatorDefaults;
import com.valvalia.pm.vmm.service.dictionary.NCFieldAggregatorDefaultsLoader;
import com.valvalia.pm.vmm.service.dictionary.TableManager;
import com.valvalia.pm.vmm.service.spi.archive.ArchiveService;
import com.valvalia.pm.vmm.service.spi.descriminator.DescriminatorService;
import com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService;
import com.valvalia.pm.vmm.service.spi.inventory.InventoryService;
import com.valvalia.pm.vmm.service.spi.network.NetworkService;
import com.valvalia.pm.vmm.ui.VMMConfig;
import com.valvalia.vmm.dbservice.DBServiceManager;
import com.valvalia.vmm.dbservice.impl.JdbcTemplateFactory;

import java.io.File;
import java.sql.Connection;

public class ServiceManager{
	protected static final CTLogger logger = LoggingManager.getLogger(ServiceImpl.class);
	private DescriminatorServiceImpl descriminatorService = null;
	private NetworkService networkService = null;
	/**
	 * Returned by getService(200) in place of networkService only while upgrade validation mode is
	 * on.
	 */
	private NetworkService networkServiceChecker = null;
	private DictionaryService dictionaryService = null;
	/**
	 * Returned by getService(300) in place of dictionaryService only while upgrade validation mode
	 * is on.
	 */
	private DictionaryService dictUpgradeVerifier = null;
	private SystemServiceImpl systemService = null;
	private PMServiceImpl pmService = null;
	private InventoryServiceImpl inventoryService = null;
	private ArchiveServiceImpl archiveService = null;
	private NCFieldAggregatorDefaults ncFieldAggregatorDefaults = null;
	/**
	 * getService reads this on every call, so changing it affects later lookups only;
	 * getDictionaryService and getNetworkService ignore it and always return the regular
	 * instances.
	 */
	private boolean upgradeValidationMode = false;
	private boolean createSummaryTables = false;
	public void setCreateSummaryTables(boolean value){
		this.createSummaryTables = value;
	}
	public boolean getCreateSummaryTables(){
		return this.createSummaryTables;
	}
	
	 private DBServiceManager dbServiceManager = null;
	 
	 public void setDBServiceManager(DBServiceManager dbServiceManager) {
	    	this.dbServiceManager = dbServiceManager;
	    }

	    public DBServiceManager getDBServiceManager() {
	    	return dbServiceManager;
	    }
	
	public ServiceManager(	Connection connection, 
							                    TableManager tableManager, 
							                    boolean useFieldIdsForColumns ){
        // Passes a null configuration directory, so no aggregator defaults are loaded and
        // getNCFieldAggregatorDefaults returns null.
        this(connection, tableManager, null, useFieldIdsForColumns);
    }
		
	public ServiceManager(	Connection connection, 
							TableManager tableManager, 
							File vmmConfDir, 
							boolean useFieldIdsForColumns ) {
						
		descriminatorService = new DescriminatorServiceImpl(); 
		descriminatorService.setConnection(connection);
		
		
		networkServiceChecker =  new NetworkServiceUpgradeVerifier();
		networkServiceChecker.setConnection(connection);
		
		networkService = new NetworkServiceImpl();
		networkService.setConnection(connection);
		// Each dictionary service gets its own JdbcTemplate, and both templates are built on the
		// same connection.
		dictionaryService = new DictionaryServiceImpl(tableManager, 
				JdbcTemplateFactory.createTemplate(connection), useFieldIdsForColumns);
		dictUpgradeVerifier = new DictionaryUpgradeVerifier(tableManager, 
				JdbcTemplateFactory.createTemplate(connection), useFieldIdsForColumns);
		dictUpgradeVerifier.setConnection(connection);
		dictionaryService.setConnection(connection);
		// Only the regular network service is linked to the dictionary service here.
		networkService.setDictionaryService(dictionaryService);
		systemService = new SystemServiceImpl();
		systemService.setConnection(connection);
		pmService = new PMServiceImpl();
		pmService.setConnection(connection);
		inventoryService = new InventoryServiceImpl();
		inventoryService.setConnection(connection);
		// The archive service takes the connection through its constructor rather than through
		// setConnection.
		archiveService = new ArchiveServiceImpl(connection);
		if (vmmConfDir != null) {
			if (logger.isDebug2On()) {
				logger.debug2("vmmConfDir [" + vmmConfDir + "]");
			}
			// The file name comes from the VMMConfig singleton; a null name falls back to the
			// fixed default name below.
			String ncFieldAggregatorDefsFileName = VMMConfig.getInstance().getNCFieldAggregatorDefaultsFileName();
			if (ncFieldAggregatorDefsFileName == null) {
				ncFieldAggregatorDefsFileName = "nc_field_aggregator_defaults.properties";
			}
			File ncFieldAggregatorDefsFile = new File(vmmConfDir, ncFieldAggregatorDefsFileName);
			// The file must exist, be a regular file and be readable; otherwise the else branch
			// warns with a localised message naming the file, and the defaults stay null.
			if (ncFieldAggregatorDefsFile.exists() && 
				ncFieldAggregatorDefsFile.isFile() && 
				ncFieldAggregatorDefsFile.canRead()) { 
				
				try {
					ncFieldAggregatorDefaults = NCFieldAggregatorDefaultsLoader.load(ncFieldAggregatorDefsFile, connection);
					if (logger.isDebug1On()) {
						logger.debug1("NC Field Aggregator Defaults loaded from file [" + ncFieldAggregatorDefsFile + "]");
					}
				} 
				catch (VMMException vmme){
					logger.warn(MessageCodes.NC_FIELD_AGG_DEFS_NOT_AVAILABLE, new String[] {vmme.getLocalizedMessage()});
				}
			} 
			else {
				String localisedMsg = logger.localise(MessageCodes.NC_FIELD_AGG_DEFS_FILE_NOT_READABLE, new String[] {ncFieldAggregatorDefsFile.toString()});
				logger.warn(MessageCodes.NC_FIELD_AGG_DEFS_NOT_AVAILABLE, new String[] {localisedMsg});
			}
		}
		else {
			if (logger.isDebug2On()) {
				logger.debug2("vmmConfDir is null");
			}
		}
	}
	
	public DictionaryService getDictionaryService(){
		return dictionaryService;
	}
	
	public NetworkService getNetworkService() {
		return networkService;
	}

	// type codes: 100 descriminator, 200 network, 300 dictionary, 400 system, 500 pm, 600 inventory
	public Object getService(int type) {
		// Codes outside the listed six return null, and the archive service has no code here.
		// Callers must cast the result to the matching service interface.
		Object service = null;
		switch (type) {
		  case 100:
			  service = descriminatorService;
			  break;
		  case 200:
			  // For example, type 300 with validation mode on returns dictUpgradeVerifier, and
			  // with it off returns dictionaryService.
			  if(isUpgradeValidationMode())
			  {
				  service = networkServiceChecker;
			  }
			  else
			  {
				  service = networkService; 
			  }
			  break;
		  case 300:
			  if(isUpgradeValidationMode())
			  {
				  service =  dictUpgradeVerifier;
			  }
			  else
			  {
				  service = dictionaryService;
			  }
			  break;
		  case 400:
			  service = systemService;
			  break;
		  case 500:
			  service = pmService;
			  break;
		  case 600:
			  service = inventoryService;
			  break;
		}
		return service;
	}

	public ArchiveService getArchiveService() {
		return archiveService;
	}
	
	public InventoryService getInventoryService() {
		return inventoryService;
	}
	
	public DescriminatorService getDescriminatorService(){
		return descriminatorService;
	}
	
	public SystemServiceImpl getSystemService(){
		return systemService;
	}

	public NCFieldAggregatorDefaults getNCFieldAggregatorDefaults() {
		return ncFieldAggregatorDefaults;
	}
	
	public boolean isUpgradeValidationMode()
	{
		return upgradeValidationMode;
	}
	
	public void setUpgradeValidationMode(boolean upgradeValidationMode)
	{
		this.upgradeValidationMode = upgradeValidationMode;
	}

}
