/*
 * Reads a tech-pack XML document and provisions what it describes through the descriminator,
 * network, dictionary and inventory services, then builds the resulting tables and summaries.
 * parse walks the root in a fixed order: vendor, module info and inventory checks, technologies,
 * subsystems, qualifiers, contexts, entities, links, file types, table definitions and field
 * groups. It stores the root and the traffic table names in fields that conclude later reads, so
 * parse must run first. conclude processes the tables, then creates or restores daily, weekly and
 * monthly summaries through a summary provider and a task class loaded by reflection. The upgrade
 * and verification flags, the calling task and the upgrade difference must be set before parse
 * when an upgrade path is used.
 */
package com.valvalia.pm.vmm.xml.parser;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.GomletUpgradeException;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.DictionaryUpgradeVerifier;
import com.valvalia.pm.vmm.service.NetworkServiceUpgradeVerifier;
import com.valvalia.pm.vmm.service.ServiceManager;
import com.valvalia.pm.vmm.service.TpUpgradeDifference;
import com.valvalia.pm.vmm.service.spi.CommandException;
import com.valvalia.pm.vmm.service.spi.descriminator.DescriminatorService;
import com.valvalia.pm.vmm.service.spi.descriminator.exception.CreateQualifierException;
import com.valvalia.pm.vmm.service.spi.descriminator.exception.CreateSubsystemException;
import com.valvalia.pm.vmm.service.spi.descriminator.exception.CreateTechnologyException;
import com.valvalia.pm.vmm.service.spi.descriminator.exception.CreateVendorException;
import com.valvalia.pm.vmm.service.spi.descriminator.model.DescriminatorData;
import com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.CreateFieldGroupException;
import com.valvalia.pm.vmm.service.spi.dictionary.exception.CreateFileTypeException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.EntityTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FieldGroupData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FileTypeData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.RequiredTPModule;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SecondaryTableKeyData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleIdentifier;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPVersion;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TrafficTableData;
import com.valvalia.pm.vmm.service.spi.inventory.InventoryService;
import com.valvalia.pm.vmm.service.spi.inventory.exception.TPModuleInfoException;
import com.valvalia.pm.vmm.service.spi.network.NetworkService;
import com.valvalia.pm.vmm.service.spi.network.exception.ContextCreationException;
import com.valvalia.pm.vmm.service.spi.network.exception.CreateEntityLinkException;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityContextData;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityData;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityLinkData;
import com.valvalia.pm.vmm.service.summary.VMMSummaryProvider;
import com.valvalia.pm.vmm.service.summary.impl.VMMSummaryProviderFactory;
import com.valvalia.pm.vmm.tablemapper.TableMapper;
import com.valvalia.pm.vmm.ui.MultiUserLockingTask;
import com.valvalia.pm.vmm.ui.VMMConfig;
import com.valvalia.pm.vmm.xml.ModuleInstallException;
import com.valvalia.util.uuid.impl.UpdateService;
import com.valvalia.vmm.dbservice.JdbcTemplate;
import com.valvalia.vmm.dbservice.impl.DefaultJdbcTemplateImpl;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.kpi.Rate;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Parser that holds state across parse and conclude: the root element, the vendor name, the
 * traffic table names and the module info all carry over from one call to the next.
 */
public class MainDocumentParser extends DocumentParser {

    private static final String RAW_DAILY_DAILY = "raw,daily,daily";
    private static final String DAILY_WEEKLY_MONTHLY = "daily,weekly,monthly";
    private boolean                    invokeSummaryService = false;
    /**
     * Task whose log receives the localised upgrade messages; only the upgrade and verification
     * branches of handleModuleInfo use it.
     */
    private MultiUserLockingTask callingTask;

    /**
     * Only stores the flag; no method in this class reads it.
     */
    public void setInvokeSummaryService(boolean value){
        invokeSummaryService = value;
    }

    private final DescriminatorService descriminatorService;
    private final NetworkService networkService;
	private final DictionaryService dictionaryService;
	private final VMMSummaryProvider vmm;
	private final InventoryService inventoryService;
	private final boolean ncMode;
	/**
	 * Names of traffic tables found by handleTableDefinition; conclude provisions or restores
	 * summaries for each one and then clears the list.
	 */
	private List trafficTables = new ArrayList();
	/**
	 * Every TrafficTableData built during parse, kept in addition to the batch that is sent to the
	 * dictionary service.
	 */
	private List trafficTableData = new ArrayList();
	private Element root = null;
	/**
	 * Maps each Rate to its summary tablespace; filled once by the constructor and used both as a
	 * set of rates to provision and as the tablespace lookup.
	 */
	private Map summaryTypes = null;
	/**
	 * File names taken from EntityDictionary elements across all entities, in document order;
	 * getNEFileList returns them.
	 */
	private List neFiles = new ArrayList();
	/**
	 * Starts as Neutral, then handleVendor sets it from the root's name attribute and
	 * handleModuleInfo may overwrite it with the module's vendor attribute; handleTableDefinition
	 * reads file_type only when this is not Neutral.
	 */
	private String vendorName = "Neutral";
	private String vendorShortName = null;
	/**
	 * Upper bound for both primary and secondary key lengths; a larger declared length stops
	 * parsing with a RuntimeException.
	 */
	public static final int	MAX_PKEY_LENGTH = 255;

	private CTLogger logger = null;
	 
	 /**
	  * Inventory record of the already installed module; set by the inventory checks in
	  * handleModuleInfo or through the setter, and compared with the new module during upgrades.
	  */
	 TPModuleInfo installedTpModule = null;
	 /**
	  * Collects dependency changes and deferred upgrade errors from validateUpgrade; it must be
	  * set before an upgrade or verification reaches that method.
	  */
	 TpUpgradeDifference upgradeDiff;
	 
	 
	/*
	 * true if this is an upgrade
	 */
	private boolean upgradeMode = false;

	/* true if this is an upgrade verification 
	 * no database changes are made in an upgrade verification
	 */
	private boolean upgradeVerification = false;

	/**
	 * Loaded by name at run time, so the summary task needs no compile-time dependency but must be
	 * on the classpath when summaries are built.
	 */
	private static final String VMM_SUMMARY_CREATE_TASK_CLASS = "com.valvalia.pm.summaryservice.tasks.cli.UpdateSummaryCLITask";
	
	/**
	 * The constructor fetches its services by numeric ID and keeps only the daily, weekly and
	 * monthly rates from rateTypes, each mapped to its configured tablespace.
	 */
	public MainDocumentParser(ServiceManager serviceMgr, List rateTypes,
			boolean ncMode) {
        super(serviceMgr);
		logger = LoggingManager.getLogger(MainDocumentParser.class);
		// The casts assume each ID returns the matching service type; a mismatch fails here with a
		// ClassCastException.
		this.descriminatorService = (DescriminatorService)serviceMgr.getService(100);
		this.networkService = (NetworkService)serviceMgr.getService(200);
		this.dictionaryService = (DictionaryService)serviceMgr.getService(300);
		this.inventoryService = (InventoryService)serviceMgr.getService(600);
		summaryTypes = new HashMap();
		this.ncMode = ncMode;
		VMMConfig vmmConfig = VMMConfig.getInstance();
		String dsmTablespace = vmmConfig.getDsmTablespace();
		String wsmTablespace = vmmConfig.getWsmTablespace();
		String msmTablespace = vmmConfig.getMsmTablespace();
		// Rates other than daily, weekly or monthly are skipped, and a repeated rate just writes
		// the same key again, so the map holds at most three entries.
		for (int i = 0; i < rateTypes.size(); i++) {
			Rate type = (Rate) rateTypes.get(i);
			if (type.equals(Rate.daily)) {
				summaryTypes.put(type, dsmTablespace);
			} else if (type.equals(Rate.weekly)) {
				summaryTypes.put(type, wsmTablespace);
			} else if (type.equals(Rate.monthly)) {
				summaryTypes.put(type, msmTablespace);
			}
		}
		if (logger.isDebug1On())
			logger.debug1("document parser set to provision " + summaryTypes.size()
					+ " summary types");
			// The implicit-mode provider takes a DDL and a DML connection; both come from the
			// dictionary service here.
			VMMSummaryProviderFactory vmmFactory = new VMMSummaryProviderFactory();
            this.vmm = vmmFactory.createInstanceForImplicitMode(this.dictionaryService.getConnection(), this.dictionaryService.getConnection());
		}

	/**
	 * Order matters: vendor data must exist before module info copies the short name, module info
	 * must be set on the dictionary and network services before anything is created through them,
	 * and file types come before the table definitions that refer to them.
	 */
	public void parse(Document document, boolean isCustomisedTP) throws VMMException,
			LocalizedException, ModuleInstallException {
		// Kept in a field because conclude later passes it to the summary methods.
		root = document.getRootElement();
		this.handleVendor(root);
		handleModuleInfo(root, isCustomisedTP);
		this.dictionaryService.setTPModuleInfo(getTPModuleInfo());
		this.handleTechnology(root);
		this.handleSubsystem(root);
		this.handleQualifier(root);
		this.networkService.setTPModuleInfo(getTPModuleInfo());
		// Contexts are created only outside NC mode; handleEntity follows the same rule for each
		// entity's contexts.
		if (!ncMode) {
			this.handleContexts(root);
		}
		this.handleEntity(root);
		this.handleLinks(root);
		this.handleFileType(root);
		this.handleTableDefinition(root);
		this.handleFieldGroup(root);
	}

	/**
	 * Makes no change when this is an upgrade verification; otherwise it builds the tables, then
	 * the summaries, then compiles expressions and updates UUIDs, in that order.
	 */
	public void conclude(TableMapper tableMapper)
			throws VMMException {

		// If Tech Pack Verification, no need to Conclude
		if ( this.upgradeVerification )
		    return;
		
		// The table manager creates the tables declared during parse, so it must run before any
		// summary built on those tables.
		this.dictionaryService.getTableManager().process(this.serviceMgr.getDBServiceManager(),
				this.dictionaryService.getConnection(), getTPModuleInfo(),tableMapper);
		// When summary creation is off, only summaries that already have a definition are rebuilt,
		// through restoreExistingSummaries.
		if (this.serviceMgr.getCreateSummaryTables()) {
			provisionAllSummaries(root, tableMapper);
		} else {
			//restore existing definitions
			DefaultJdbcTemplateImpl jdbc = new DefaultJdbcTemplateImpl();
			// The JDBC helper uses the dictionary service's connection, so the existence checks
			// see the same database as the provisioning.
			jdbc.setConnection(this.dictionaryService.getConnection());
			restoreExistingSummaries(root, tableMapper, jdbc);			
			if (logger.isDebug1On())
				logger.debug1("creation of summary tables is disabled");
		}
		// Expressions are compiled only after every table and summary has been provisioned.
		this.dictionaryService.compileExpressions();
		
		//Update UUIDs
        Connection connection =this.dictionaryService.getConnection();
        // UUIDs are refreshed last, on the same dictionary connection, once all techpack rows are
        // in place.
        UpdateService uuidUpdateService = new UpdateService(connection);
        uuidUpdateService.updateTechpackUUIDs();		
	}
	
    /**
     * Builds tpModuleInfo from ModuleInfo/Module, checks the inventory for an installed copy and
     * for missing prerequisites, then either validates an upgrade or registers the module. A
     * document without ModuleInfo leaves a blank module info and adds nothing to the inventory.
     */
    private void handleModuleInfo(Element root, boolean isCustomisedTP) throws ModuleInstallException, VMMException {
        
        // Replaced on every call; getTPModuleInfo returns this object to the services set up in
        // parse.
        this.tpModuleInfo = new TPModuleInfo();
        Element moduleInfo = root.getChild("ModuleInfo");
        String tpmName = null;
        String version = null;
        String valvaliaVersion = null;
        
        if (moduleInfo != null) {
            // Handle the Module Element
            Element module = moduleInfo.getChild("Module");
            // Without a Module element no inventory check is made, but prerequisites are still
            // read and the module is still added unless an upgrade branch applies.
            if (module != null) {
                tpmName = module.getAttributeValue("name");
                tpModuleInfo.setName(tpmName);
                
                valvaliaVersion = module.getAttributeValue("release");
                
                tpModuleInfo.setRelease(valvaliaVersion);
                
                // compatible_release falls back to release, so a module with release set and no
                // compatible_release counts as compatible only with its own release.
                if (module.getAttributeValue("compatible_release")!=null)
                    tpModuleInfo.setCompatibleRelease(module.getAttributeValue("compatible_release"));
                else if (module.getAttributeValue("release")!= null) 
                    tpModuleInfo.setCompatibleRelease(module.getAttributeValue("release"));
                // Overwrites the vendor name taken from the root element; table definitions read
                // after this see the module's vendor.
                this.vendorName = module.getAttributeValue("vendor");
                tpModuleInfo.setVendor(this.vendorName);
                tpModuleInfo.setVendorShortName(this.vendorShortName);
                tpModuleInfo.setVendorVersion(module.getAttributeValue("vendor_version"));
                tpModuleInfo.setTechpack(module.getAttributeValue("techpack"));
                
                version = module.getAttributeValue("techpack_version");
                tpModuleInfo.setVersion(version);
                
                tpModuleInfo.setTechnology(module.getAttributeValue("technology"));
                tpModuleInfo.setSubSystem(module.getAttributeValue("subsystem"));

                // flag whether this is a customised TP
                tpModuleInfo.setCustomisedFlag(isCustomisedTP);
                
                // check if the TP is installed...throw exception if it is, unless verifying an upgrade
                if (this.inventoryService.isTPMInstalled(tpModuleInfo.getTPModuleIdentifier())) {
                    // The exact module is already installed: normal installs stop here, while a
                    // verification passes the installed record to both verifier services.
                    installedTpModule = this.inventoryService.getTPModuleInfo(tpModuleInfo.getName(), false);
                    // The casts below hold only when the services are the upgrade verifier
                    // implementations, which the caller must arrange for verification runs.
                    if (!isUpgradeVerification()) {
                        throw new ModuleInstallException("Failed to apply tech pack " + tpmName + " as it is already applied", tpmName);
                    }
                    else {
                        ((DictionaryUpgradeVerifier)dictionaryService).setInstalledTpModule(installedTpModule);
                        ((NetworkServiceUpgradeVerifier)networkService).setInstalledTpModule(installedTpModule);
                    }
                } // end if
                
                // The second check covers any installed version of the module; during verification
                // only the dictionary verifier is told about it.
                if (inventoryService.isTPMVersionInstalled(tpModuleInfo.getTPModuleIdentifier())) {
                    installedTpModule = inventoryService.getTPModuleInfo(tpModuleInfo.getName(),false);
                    if (!isUpgradeVerification()) {
                    throw new ModuleInstallException("Failed to apply tech pack " + tpmName + " as a version of " +
                    		"this Tech pack is already installed." + 
                    		"Please uninstall that version before continuing", tpmName);
                    }
                    else {
                        ((DictionaryUpgradeVerifier)dictionaryService).setInstalledTpModule(installedTpModule);
                    }
                } // end if
            } // end if for Module
            
            // get the required modules and check if they have been installed
            Element prerequisites = moduleInfo.getChild("Prerequisites");
            // Missing prerequisites are collected first so that a single exception can list all of
            // them.
            List missingDependentTPs = new ArrayList();
            List missingCompatibleDependentTPs = new ArrayList();
			// release takes precedence over min_release; when neither is present the requirement
			// carries a null release.
			if (prerequisites != null) {
				List requiredModules = prerequisites.getChildren("RequiredModule");
				for (int i=0; i<requiredModules.size(); i++) {
					Element requiredModule = (Element) requiredModules.get(i);
					String requiredTPMRelease = null;
					if (requiredModule.getAttributeValue("release")!=null) {
						requiredTPMRelease = requiredModule.getAttributeValue("release");
						//If the dependency is on release instead of compatible release
						// then assume the tech pack's min compatible release is this release.
					}
				    else if (requiredModule.getAttributeValue("min_release")!=null){
				    	requiredTPMRelease = requiredModule.getAttributeValue("min_release");
				    }
					// The module name is the element's text, not an attribute.
					String name = requiredModule.getText();
					RequiredTPModule requiredTPM = new RequiredTPModule(name,requiredTPMRelease);
					// Each prerequisite is recorded on the module info whether or not it is
					// installed.
					tpModuleInfo.addRequiredTPM(requiredTPM);
					
					// check the inventory
					if (!inventoryService.isTPMCompatibleInstalled(requiredTPM)) {
						missingDependentTPs.add(name + " version " + requiredTPMRelease);
					}
										
				} //end for
				// Example: missing A with release 1 and B with release 2 produce a message that
				// ends with A version 1, B version 2.
				if (missingDependentTPs.size() > 0 || missingCompatibleDependentTPs.size() > 0) {
					StringBuffer buf = new StringBuffer();
					int len = missingDependentTPs.size();
					for (int i=0; i<len; i++) {
						buf.append(missingDependentTPs.get(i));
						if (i<len-1) {
							buf.append(", ");
						}
					}				
					throw new CatalogException("Failed to apply tech pack " + tpmName 
							+ ". The following tech packs or compatible techpacks must be applied first: " + buf.toString());
				}
			} //end if null check
			
            // Verification requires an installed copy and only validates; no inventory row is
            // added.
            if (upgradeVerification) {
                //      make sure new tech pack is compatible with tech pack that already exists
                if (installedTpModule == null) {
                    throw new GomletUpgradeException(MessageCodes.GOM_NO_VERSION_INSTALLED, new Object[] { tpModuleInfo.getName()} );
                }

                // callingTask must be set before verification, or logging fails here.
                this.callingTask.log(logger.localise(MessageCodes.GOM_CHECK, 
                        new String[] { tpModuleInfo.getName(), 
                                installedTpModule.getRelease(), 
                                tpModuleInfo.getRelease()}) );

                validateUpgrade(installedTpModule, tpModuleInfo);
            }
            else if (this.upgradeMode) {
                // Outside verification, reaching this point means neither inventory check above
                // matched, so installedTpModule holds whatever the setter gave it.
                this.callingTask.log(logger.localise(MessageCodes.GOM_UPGRADE_ATT, 
                        new String[] { tpModuleInfo.getName(), 
                                installedTpModule.getRelease(), 
                                tpModuleInfo.getRelease()}) );

                validateUpgrade(installedTpModule, tpModuleInfo);

                //After validation add the row to GOMTPMODULE
                this.inventoryService.addTPM(tpModuleInfo);
                
                //Upgrade the Tech Pack Dependencies
                if (installedTpModule != null) {
                    // Dependencies are moved from the installed record to the new one only after
                    // the new row has been added by addTPM.
                    try {
                        this.inventoryService.updateDependancies(installedTpModule, tpModuleInfo);
                    } catch (SQLException e) {
                        throw new GomletUpgradeException("Failed to update dependancies for " + tpModuleInfo, e);
                    }                    
                }

            }
            else {
                // add the TPM to inventory
                this.inventoryService.addTPM(tpModuleInfo);
            }
            
        } // end if
    }

    /**
     * Returns the installed module found by handleModuleInfo, or the value given to the setter.
     */
    public TPModuleInfo getInstalledTpModule() {
        return installedTpModule;
    }

    public void setInstalledTpModule(TPModuleInfo installedTpModule) {
        this.installedTpModule = installedTpModule;
    }

    /**
     * Builds one context per Context element from its name and usage attributes and sends them all
     * in one call, even when there are none.
     */
    private void handleContexts(Element root) throws ContextCreationException {
		List contexts = root.getChildren("Context");
		// The array is sized to the children list, so every slot is filled before the call.
		CreateEntityContextData[] createContexts = new CreateEntityContextData[contexts.size()];
		for (int i = 0; i < contexts.size(); i++) {
			CreateEntityContextData createContext = new CreateEntityContextData();
			Element context = (Element) contexts.get(i);
			createContext.setName(context.getAttributeValue("name"));
			createContext.setUse(context.getAttributeValue("usage"));
			createContexts[i] = createContext;
		}
		this.networkService.createEntityContexts(createContexts);
	}

	/**
	 * Creates the entities one at a time, so each entity exists, with its standard expressions
	 * added, before its contexts and dictionary files are handled.
	 */
	private void handleEntity(Element root) throws VMMException {
		List entities = root.getChildren("Entity");
		if (entities == null)
			return;
		// A one-element array reused for each entity, because the services take arrays.
		CreateEntityData[] createEntityData = new CreateEntityData[1];
		Element entity = null;

		for (int i = 0; i < entities.size(); i++) {
			entity = (Element) entities.get(i);
			createEntityData[0] = getEntity(entity);
			this.networkService.createEntities(createEntityData);
			this.dictionaryService.addStandardExpressions(createEntityData);
			// Entity contexts follow the same NC-mode rule as the top-level contexts in parse.
			if (!ncMode) {
				logger.debug1("NC Mode is false will handle EntityContexts");
				handleEntityContext(entity);
			} else {
				logger.debug1("NC Mode is true will ignore EntityContexts");
			}
			handleEntityDictionary(entity);
		}
	}

	/**
	 * Builds one link for each Parent under each Child element; the parent's vendor, technology,
	 * subsystem and qualifier identify it, and all links are sent in one batch.
	 */
	private void handleLinks(Element root) throws CreateEntityLinkException {
		List links = new ArrayList();
		List children = root.getChildren("Child");
        Iterator iter = children.iterator();
        while(iter.hasNext()) {
			Element element = (Element) iter.next();
			String child = element.getAttributeValue("name");
			// A Child with no Parent elements adds no link.
			List parents = element.getChildren("Parent");
            Iterator iter2 = parents.iterator();
            while(iter2.hasNext()) {
				Element parent = (Element) iter2.next();
				CreateEntityLinkData link = new CreateEntityLinkData();
				link.setChild(child);
				link.setParent(parent.getAttributeValue("name"));
				link.setVendor(parent.getAttributeValue("vendor"));
				link.setTechnology(parent.getAttributeValue("technology"));
				link.setSubsystem(parent.getAttributeValue("subsystem"));
				link.setQualifier(parent.getAttributeValue("qualifier"));
				links.add(link);
			}
		}
		this.networkService.createEntityLinks((CreateEntityLinkData[])links
				.toArray(new CreateEntityLinkData[0]));
	}

	/**
	 * Turns each FileType element into FileTypeData carrying its attributes and the names of its
	 * Table children, and adds them all in one call.
	 */
	private void handleFileType(Element root)
			throws CreateFileTypeException {
		List fileTypes = root.getChildren("FileType");
		if (fileTypes == null)
			return;

		FileTypeData[] fileTypeData = new FileTypeData[fileTypes.size()];
		Element fileType = null;

		for (int i = 0; i < fileTypeData.length; i++) {
			fileType = (Element) fileTypes.get(i);
			fileTypeData[i] = new FileTypeData();
			fileTypeData[i].setEntityName(fileType
					.getAttributeValue("Entity_Name"));
			fileTypeData[i].setFileDescription(fileType
					.getAttributeValue("File_Description"));
			fileTypeData[i].setFileExtension(fileType
					.getAttributeValue("File_Extension"));
			fileTypeData[i].setFrequency(fileType
					.getAttributeValue("frequency"));
			// Generate_Loader is set only when present; Boolean.valueOf gives true only for true
			// in any letter case, and false for anything else.
			String genLoader = fileType.getAttributeValue("Generate_Loader");
			if (genLoader != null)
				fileTypeData[i].setGenerateLoader(Boolean.valueOf(genLoader));
			fileTypeData[i].setModuleName(fileType
					.getAttributeValue("Module_Name"));
			fileTypeData[i].setName(fileType.getAttributeValue("name"));
			fileTypeData[i].setVendor(fileType.getAttributeValue("vendor"));

			// Only table names are kept; the tables themselves come from TableDefinition elements
			// handled later.
			List tables = fileType.getChildren("Table");
			List tableData = new ArrayList();
			Element table = null;
			for (int j = 0; j < tables.size(); j++) {
				table = (Element) tables.get(j);
				tableData.add(table.getAttributeValue("name"));
			}

			fileTypeData[i].setTables(tableData);
		}

		this.dictionaryService.addFileTypes(fileTypeData);
	}

	/**
	 * Maps Entity attributes onto CreateEntityData; attributes that are absent stay null.
	 */
	private CreateEntityData getEntity(Element entity) {
		CreateEntityData createEntity = new CreateEntityData();
		String name = entity.getAttributeValue("name");
		if (name != null) {
			createEntity.setName(name);
		}
		createEntity.setDefaultNameExpression(entity
				.getAttributeValue("DefaultNameExpr"));
		createEntity.setDescription(entity.getAttributeValue("Entity_Desc"));
		// The root entity gets no entity table; the match ignores case.
		if (!name.equalsIgnoreCase("root")) {
			String tableName = entity.getAttributeValue("Entity_Table");
			createEntity.setTable(tableName);
		}
		createEntity.setOrderExpression(entity
				.getAttributeValue("EntityOrderExpr"));

		// A non-numeric EntityOrderNum is ignored and the order stays unset, while a missing one
		// is skipped without parsing.
		String orderNumStr = entity.getAttributeValue("EntityOrderNum");
		if (orderNumStr != null) {
			try {
				Integer orderNum = Integer.valueOf(orderNumStr);
				createEntity.setOrder(orderNum);
			} catch (NumberFormatException nfe) {
			}
		}
		// Y or y sets group to true, any other value sets false, and a missing attribute leaves
		// the group unset.
		String entityGrp = entity.getAttributeValue("Group");
		if (entityGrp != null){
			if(entityGrp.equalsIgnoreCase("Y")){
				createEntity.setGroup(true);
			}else{
				createEntity.setGroup(false);
			}
		}
		createEntity.setImage(entity.getAttributeValue("ImageKey"));
		createEntity.setLabelExpression(entity.getAttributeValue("LabelExpr"));
		createEntity.setLocalKeyType(entity.getAttributeValue("localkeytype"));
		createEntity.setReportNameExpression(entity
				.getAttributeValue("ReportNameExpr"));
		createEntity.setReportNameHeader(entity
				.getAttributeValue("ReportNameHeader"));

		return createEntity;
	}

	/**
	 * Links the entity, as child, into each context named by its EntityContext elements, using
	 * each element's Parent and ParseKey.
	 */
	private void handleEntityContext(Element parentEntity)
			throws CreateEntityLinkException {
		logger.debug1("- In handleEntityContext");
		List contexts = parentEntity.getChildren("EntityContext");
		// With no EntityContext elements the network service is not called.
		if (contexts == null || contexts.size() == 0)
			return;
		CreateEntityLinkData[] addEntityToContextCmds = new CreateEntityLinkData[contexts
				.size()];
		Element entityContext = null;
		CreateEntityLinkData createEntityContext = null;
		for (int i = 0; i < contexts.size(); i++) {
			entityContext = (Element) contexts.get(i);
			createEntityContext = new CreateEntityLinkData();
			createEntityContext.setContext(entityContext
					.getAttributeValue("context"));
			createEntityContext
					.setParent(entityContext.getAttributeValue("Parent"));
			createEntityContext
					.setParseKey(entityContext.getAttributeValue("ParseKey"));
			// The child is always the enclosing entity's name attribute.
			createEntityContext.setChild(parentEntity.getAttributeValue("name"));
			addEntityToContextCmds[i] = createEntityContext;
		}
		this.networkService.createEntityLinks(addEntityToContextCmds);
	}

	/**
	 * Splits TableDefinition elements into traffic and entity table batches; traffic table names
	 * are also kept for summary provisioning in conclude, and the entity batch is sent before the
	 * traffic batch.
	 */
	private void handleTableDefinition(Element root)
			throws VMMException {
		List tableDefs = root.getChildren("TableDefinition");
		if (tableDefs == null)
			return;
		List addTrafficTableData = new ArrayList();
		List addEntityTableData = new ArrayList();
		Element tableDef = null;
		for (int i = 0; i < tableDefs.size(); i++) {
			tableDef = (Element) tableDefs.get(i);
			String name = tableDef.getAttributeValue("name");
			String tblSpace = tableDef.getAttributeValue("tablespace");
			String fileType = null;
			// vendorName at this point is the module's vendor when a Module element was present,
			// otherwise the root's name.
			if (!this.vendorName.equalsIgnoreCase("Neutral")) {
				fileType = tableDef.getAttributeValue("file_type");
			}
			String entityName = tableDef.getAttributeValue("entityname");
			String moClass = tableDef.getAttributeValue("mo_class");
			// An absent or empty mo_class falls back to the entity name.
			if (moClass == null || moClass.length() == 0) {
				moClass = entityName;
			}
			String freq = tableDef.getAttributeValue("frequency");
			String activateScenario = tableDef
					.getAttributeValue("activate_scenario");
			Element pKey = tableDef.getChild("primary_key");
			String pkey_name = null;
			String pkey_type = null;
			// -1 stands for no declared length and is passed through unchanged when primary_key or
			// its length is absent.
			int pkey_len = -1;
			if (pKey != null) {
				pkey_name = pKey.getAttributeValue("name");
				pkey_type = pKey.getAttributeValue("datatype");
				String len = pKey.getAttributeValue("length");
				if (len != null) {
					pkey_len = Integer.valueOf(len).intValue();
					// Example: a length of 300 stops parsing with a RuntimeException, while 255 is
					// accepted.
					if(pkey_len > MAX_PKEY_LENGTH){
						throw new RuntimeException("Entity " + entityName +" has length of primary key "+pkey_len);
					}
				}
			}
			// Secondary keys are read for every table but stored only on traffic tables.
			List secondaryKeyList = handleSecondaryKey(tableDef);

			String tableType = tableDef.getAttributeValue("table_type");
			// table_type is matched without regard to case; any value other than Traffic or Entity
			// throws.
			if (tableType.equalsIgnoreCase("Traffic")) {
				TrafficTableData cmd = new TrafficTableData();
				cmd.setName(name);
				cmd.setTablespace(tblSpace);
				cmd.setFileType(fileType);
				cmd.setEntity(entityName);
				cmd.setManagedObjectClass(moClass);
				cmd.setPrimaryKey(pkey_name);
				cmd.setPkey_datatype(pkey_type);
				cmd.setPkey_length(pkey_len);
				cmd.setFrequency(freq);
				cmd.setActivateScenario(activateScenario);
				cmd.setSecondaryTableKeyData(secondaryKeyList);
				addTrafficTableData.add(cmd);
				// Keeping the name in trafficTables is what makes conclude provision summaries for
				// this table.
				this.trafficTableData.add(cmd);
				trafficTables.add(name);
			} else if (tableType.equalsIgnoreCase("Entity")) {
				// Only the root entity may have an entity table without a name.
				if(name==null && !entityName.equalsIgnoreCase("root")){
					throw new RuntimeException("Entity table not specified for entity "+entityName);
				}
				EntityTableData cmd = new EntityTableData();
				cmd.setName(name);
				cmd.setTablespace(tblSpace);
				cmd.setFileType(fileType);
				cmd.setEntity(entityName);
				cmd.setManagedObjectClass(moClass);
				cmd.setPrimaryKey(pkey_name);
				cmd.setPkey_datatype(pkey_type);
				cmd.setPkey_length(pkey_len);
				cmd.setActivateScenario(activateScenario);
				cmd.setTechPack(this.tpModuleInfo.getID());
				addEntityTableData.add(cmd);
			} else {
				throw new RuntimeException("Unknown table_type: " + tableType);
			}
		}
		// Both calls run even when a batch is empty.
		EntityTableData[] entityData = (EntityTableData[]) addEntityTableData
				.toArray(new EntityTableData[0]);
		this.dictionaryService.addEntityTables(entityData);
		TrafficTableData[] trafficData = (TrafficTableData[]) addTrafficTableData
				.toArray(new TrafficTableData[0]);
		this.dictionaryService.addTrafficTables(trafficData);
	}

	/**
	 * Creates one field group per FieldGroup element, with name as the full name and short as the
	 * short name, in a single call.
	 */
	private void handleFieldGroup(Element root)
			throws CreateFieldGroupException {
		List fieldGroups = root.getChildren("FieldGroup");
		FieldGroupData[] fieldGroupData = new FieldGroupData[fieldGroups.size()];
		FieldGroupData createData = null;
		for (int i = 0; i < fieldGroups.size(); i++) {
			Element element = (Element) fieldGroups.get(i);
			createData = new FieldGroupData();
			createData.setFullName(element.getAttributeValue("name"));
			createData.setShortName(element.getAttributeValue("short"));
			fieldGroupData[i] = createData;
		}
		this.dictionaryService.createFieldGroups(fieldGroupData);
	}

	/**
	 * Technologies, subsystems and qualifiers all share the getDescriminators mapping and differ
	 * only in the element name and the service call.
	 */
	private void handleTechnology(Element root)
			throws CreateTechnologyException {
		List technologies = root.getChildren("Technology");
		DescriminatorData[] descriminators = getDescriminators(technologies);
		this.descriminatorService.createTechnologies(descriminators);
	}

	/**
	 * Creates the vendor from the root's name and short_name attributes and sets the dictionary's
	 * vendor; it must run before handleModuleInfo, which copies the short name.
	 */
	private void handleVendor(Element root)
			throws CreateVendorException,
			TPModuleInfoException,
			LocalizedException {
		// The short name is kept in a field because handleModuleInfo later puts it on the module
		// info.
		this.vendorShortName = root.getAttributeValue("short_name");
		this.vendorName = root.getAttributeValue("name");
		DescriminatorData d = new DescriminatorData();
		d.setName(this.vendorName);
		d.setShortName(this.vendorShortName);
		this.descriminatorService
				.createVendors(new DescriminatorData[] { d });
			this.dictionaryService.setVendor(this.vendorName);
	}

	/**
	 * Creates a subsystem for each Subsystem child of the root in one call.
	 */
	private void handleSubsystem(Element root)
			throws CreateSubsystemException {
		List subsystems = root.getChildren("Subsystem");
		DescriminatorData[] descriminators = getDescriminators(subsystems);
		this.descriminatorService.createSubsystems(descriminators);
	}

	/**
	 * Creates a qualifier for each Qualifier child of the root in one call.
	 */
	private void handleQualifier(Element root)
			throws CreateQualifierException {
		List qualifiers = root.getChildren("Qualifier");
		DescriminatorData[] descriminators = getDescriminators(qualifiers);
		this.descriminatorService.createQualifiers(descriminators);
	}

	/**
	 * Builds one SecondaryTableKeyData per secondary_key element, tagged with the owning table's
	 * name, in document order.
	 */
	private List handleSecondaryKey(Element tableDef)
			throws VMMException {
		String tableName = tableDef.getAttributeValue("name");
		List secondaryKeyDefs = tableDef.getChildren("secondary_key");
		List secondaryKeyList = new ArrayList();
		Element secondaryKey = null;
		String secondaryKeyName = null;
		String secondaryKeyType = null;
		String secondaryKeyEntity = null;
		Integer secondaryKeyLength = null;
		for (int j = 0; j < secondaryKeyDefs.size(); j++) {
			SecondaryTableKeyData secondaryKeyData = new SecondaryTableKeyData();
			secondaryKey = (Element) secondaryKeyDefs.get(j);
			secondaryKeyName = secondaryKey.getAttributeValue("name");
			secondaryKeyType = secondaryKey.getAttributeValue("datatype");
			secondaryKeyEntity = secondaryKey.getAttributeValue("entity");
			String length = secondaryKey.getAttributeValue("length");
			
			if(length!=null){
				secondaryKeyLength = Integer.valueOf(length);
				if(secondaryKeyLength.intValue() > MAX_PKEY_LENGTH){
					throw new RuntimeException("Entity " + secondaryKeyName +" has length of Secondary key "+secondaryKeyLength);
				}
			}
			secondaryKeyData.setSecondaryKeyName(secondaryKeyName);
			secondaryKeyData.setEntityName(secondaryKeyEntity);
			secondaryKeyData.setDataType(secondaryKeyType);
			secondaryKeyData.setTableName(tableName);
			secondaryKeyData.setLength(secondaryKeyLength);

			secondaryKeyList.add(j, secondaryKeyData);
		}
		return secondaryKeyList;
	}

	/**
	 * Maps each element to DescriminatorData from its name attribute, its short name and its
	 * whitespace-normalised text as description.
	 */
	private DescriminatorData[] getDescriminators(List nodes) {
		DescriminatorData[] descriminators = new DescriminatorData[nodes.size()];
		DescriminatorData data = null;
		for (int i = 0; i < nodes.size(); i++) {
			Element element = (Element) nodes.get(i);
			data = new DescriminatorData();
			data.setName(element.getAttributeValue("name"));
			String character = element.getAttributeValue("char");
			String shortName = element.getAttributeValue("short");
			// The short attribute wins; char is used only when short is absent.
			data.setShortName(shortName == null ? character : shortName);
			data.setDescription(element.getTextNormalize());
			descriminators[i] = data;
		}
		return descriminators;
	}

	/**
	 * Collects the file attribute of each EntityDictionary element into neFiles; nothing is sent
	 * to a service here.
	 */
	private void handleEntityDictionary(Element parentEntity) {
		List dictionaries = parentEntity.getChildren("EntityDictionary");
		for (int i = 0; i < dictionaries.size(); i++) {
			Element dictionary = (Element) dictionaries.get(i);
			this.neFiles.add(dictionary.getAttributeValue("file"));
		}
	}

	/**
	 * Creates the daily, weekly and monthly summaries that are enabled for one traffic table and
	 * then registers them with the summary task. Without the average aggregator A on the fact
	 * table, and with daily enabled, weekly and monthly read from the daily summary table instead.
	 * Example with all three rates: with A present the source intervals are raw three times;
	 * without it they are raw followed by the daily text twice.
	 */
	private void provisionSimpleSummaries(String name,
			TableMapper tableMapper) throws VMMException {
		long now = System.currentTimeMillis();
		boolean hasAverage = this.vmm.hasAggregator(name, "A");
		//initialise the traffic source as the fact table name
		String sourceTableForWeekly = name;
		String sourceTableForMonthly = name;
		//initialise the source intervals
		String sourceIntervalForDaily = "raw";
		String sourceIntervalForWeekly = sourceIntervalForDaily;
		String sourceIntervalForMonthly = sourceIntervalForWeekly;
		//create a buffer for all intervals that will be constructed for this table
		StringBuffer sourceIntervals = new StringBuffer();
		//create the intervals string to feed the calculating engines
		StringBuffer intervalsRequired = new StringBuffer();
		//if the fact table does not contain the average aggregator, we change the source intervals
		//to point to the daily summary table, which is already going to have average
		if(!hasAverage && summaryTypes.containsKey(Rate.daily)){
			// The daily summary name comes from the provider, so weekly and monthly summaries are
			// built on top of the daily table.
			sourceTableForWeekly = this.vmm.buildSummaryTableName(name,Rate.daily.getCode());
			sourceTableForMonthly = sourceTableForWeekly;
			sourceIntervalForWeekly = Rate.daily.getText();
			sourceIntervalForMonthly = sourceIntervalForWeekly;		
		}
		//provisioning
		if (this.summaryTypes.containsKey(Rate.daily)) {
			// Daily always reads the raw fact table and the raw interval.
			addSummaryTable(name, Rate.daily, tableMapper);
			//append the required and source intervals
			appendIntervals(intervalsRequired, Rate.daily.getText(), sourceIntervals, 
						sourceIntervalForDaily);
		}
		if (this.summaryTypes.containsKey(Rate.weekly)) {
			// Weekly reads either the fact table or the daily summary, depending on the average
			// check above.
			addSummaryTable(sourceTableForWeekly, Rate.weekly, tableMapper);
			//append the required and source intervals
			appendIntervals(intervalsRequired, Rate.weekly.getText(), sourceIntervals, 
						sourceIntervalForWeekly);
		}
		if (this.summaryTypes.containsKey(Rate.monthly)) {
			addSummaryTable(sourceTableForMonthly, Rate.monthly, tableMapper);
			//append the required and source intervals
			appendIntervals(intervalsRequired, Rate.monthly.getText(), sourceIntervals, 
					sourceIntervalForMonthly);
		}

		// The task gets the required and source intervals as matching comma-separated lists, one
		// entry per rate that is enabled.
		registerSummariesViaReflection(name, intervalsRequired.toString(), sourceIntervals.toString());
		
		if (this.logger.isDebug1On())
			this.logger.debug1("summaries for table " + name + " (intervals="
					+ intervalsRequired + ")  done in:"
					+ (System.currentTimeMillis() - now) + "msecs");
	}
	
	/**
	 * Checks if a summary definition already exists for this table
	 * @return yes if it exists, no otherwise
	 */
	private boolean summaryDefinitionExists(String baseName, JdbcTemplate jdbc) throws VMMException{
		// quotes are doubled so the name stays inside the SQL string literal
		String sql = new StringBuffer("SELECT count(*) from summary_definition where upper(summary_name) = '")
		.append(String.valueOf(baseName).replace("'", "''"))
		.append("'").toString();
		// Exactly one matching row counts as existing; zero or several give false.
		// upper(summary_name) is compared to baseName unchanged, so only an upper-case baseName
		// can match.
		boolean exists = false;
		try{
			// Any failure of the query is wrapped in a VMMException that names the table.
			exists = (jdbc.count(sql)==1);
		}catch (Exception e){
			String errorMessage = "Unable to check if summary exists for table: "
				+ baseName + "";
			throw new VMMException(errorMessage, e);			
		}
		return exists;
	}
	
	/**
	 * Loop through the summary tables and restore them
	 */
	private void restoreExistingSummaries(Element parentEntity,
			TableMapper tableMapper, JdbcTemplate jdbc)
		throws VMMException {
			
			// Used when summary creation is disabled: only tables whose base name already has a
			// summary definition are provisioned again.
			if (this.logger.isDebug1On())
				this.logger
						.debug1("restoring existing summaries (createSummaryTables property set to:"
								+ this.serviceMgr.getCreateSummaryTables() + ")");
			for (Iterator iter = this.trafficTables.iterator(); iter.hasNext();) {
				String name = (String) iter.next();
				// The existence check uses the base name, while provisioning uses the full traffic
				// table name.
				String baseName = SummaryTableData.extractBaseName(name);	
				//check if summary exists for this table. if it does rebuild it
				if (this.summaryDefinitionExists(baseName, jdbc)){			
					// Each restore also registers the summary through reflection, as a new
					// provision does, but no sync call follows.
					provisionSimpleSummaries(name, tableMapper);
					System.out.println("simple summary "+baseName+" was restored");
				}				
			}		
			// Clearing the list means a second conclude does not provision the same tables again.
			this.trafficTables.clear();		
		}	

	/**
	 * Loop through the traffic tables and create summary tables
	 */
	private void provisionAllSummaries(Element parentEntity,
			TableMapper tableMapper) throws VMMException {
		// Provisions every traffic table collected during parse, then syncs the summary service
		// once for the whole batch.
		if (this.logger.isDebug1On())
			this.logger
					.debug1("handling summary tables (createSummaryTables property set to:"
							+ this.serviceMgr.getCreateSummaryTables() + ")");
		// A failure in any table stops the loop with a VMMException, leaving the list uncleared.
		for (Iterator iter = this.trafficTables.iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			provisionSimpleSummaries(name, tableMapper);
		}
		// One sync follows all registrations rather than one per table.
		syncSummariesViaReflection();		
		// Cleared after success so a later conclude does not repeat these tables.
		this.trafficTables.clear();		
	}

	/**
	 * Appends to both lists, adding a comma only when a list already has content. Example: calling
	 * it with daily and raw on empty buffers, then with weekly and raw, gives the daily and weekly
	 * texts separated by a comma in the first buffer and raw,raw in the second.
	 */
	private void appendIntervals(StringBuffer requiredBuffer, String required, 
			StringBuffer sourceBuffer, String source) {
		if (requiredBuffer.length() > 0) {
			requiredBuffer.append(",");
		}
		requiredBuffer.append(required);
		if (sourceBuffer.length() > 0) {
			sourceBuffer.append(",");
		}
		sourceBuffer.append(source);
	}

	/**
	 * Creates one summary of the given rate, placed in the tablespace that summaryTypes maps to
	 * that rate.
	 */
	private void addSummaryTable(String table, Rate dataRate,
			TableMapper tableMapper) throws VMMException {
		// The tablespace lookup relies on the caller checking summaryTypes.containsKey first.
		this.vmm.createSummary(table, dataRate.getCode(),
				(String) this.summaryTypes.get(dataRate), tableMapper);
	}

	/**
	 * This method returns the NE Files
	 * 
	 * @return Array of neFiles
	 */
	public String[] getNEFileList() {
		// Returns the dictionary files in the order their EntityDictionary elements appeared.
		return (String[]) this.neFiles.toArray(new String[0]);
	}
	
	/**
	 * This method returns the vendor name associated with an emte source
	 * 
	 * @return vendorName
	 */
	public String getVendorName() {
		// Returns the module's vendor when ModuleInfo/Module was present, otherwise the root
		// element's name.
		return this.vendorName;
	}

	/**
	 * Thrown by handleModuleInfo when required tech packs are not installed.
	 */
	private class CatalogException extends CommandException {
		private static final long	serialVersionUID	= -4691151713383397785L;

		CatalogException(String message) {
			super(message);
		}
	}

	/**
	 * getMethod finds only public methods, inherited ones included, whose parameter types match
	 * argTypes exactly; an exception thrown by the target reaches the caller wrapped in
	 * InvocationTargetException.
	 */
	private void invokeMethod(Object object, String method, Object[] args, Class[] argTypes) throws Exception {
		// The lookup runs on the object's run-time class, so the task type needs no compile-time
		// reference.
		Method m = object.getClass().getMethod(method, argTypes);		
		m.invoke(object, args);
	}
	
	/**
	 * Creates a new summary task instance, sets its source table, intervals and connections, and
	 * runs execute. Any failure, from class loading through execution, is rethrown as a
	 * VMMException that names the table and source interval.
	 */
	private void registerSummariesViaReflection(String sourceTable, String targetInterval, String sourceInterval)  throws VMMException
	{
		Object task = null; 
		
		try {
		    long start = System.currentTimeMillis();
		    
			// The base name drops the last four characters of the traffic table name; a name
			// shorter than four characters makes substring throw, and the catch below wraps that
			// too.
			String baseName = sourceTable.substring(0, sourceTable.length() - 4);
			
			// The class needs a public no-argument constructor for newInstance to succeed.
			Class taskClass = Class.forName(VMM_SUMMARY_CREATE_TASK_CLASS);
			task = taskClass.newInstance();
			
			//set the source table name
			invokeMethod(task, "setSourceTable", new Object[] {baseName}, new Class[] {String.class});

			//set the intervals
            if (targetInterval != null) {
                invokeMethod(task, "setIntervals", new Object[] {targetInterval}, new Class[] {String.class});
            }
            
            //set the source intervals
            if (null != sourceInterval) {
                invokeMethod(task, "setSourceIntervals", new Object[] {sourceInterval}, new Class[] {String.class});
            }
            
            
            //set the connection
            invokeMethod(task, "setDDLConnection", new Object[] {this.dictionaryService.getConnection()}, new Class[] {Connection.class});
            
            //another one cause the implicit mode takes two connections
            invokeMethod(task, "setDMLConnection", new Object[] {this.dictionaryService.getConnection()}, new Class[] {Connection.class});

			//call the method to run the service
			invokeMethod(task, "execute", new Object[0], new Class[0]);
			
			if(logger.isDebug1On()){
			    logger.debug1("xml definition for summary name=" + baseName
		                + ", sourceInterval=" + sourceInterval
		                + ", targetInterval=" + targetInterval 
		                + " done in: "
		                + (System.currentTimeMillis() - start) + " msecs");
			}
		}catch (Exception e) {
			// The message keeps the cause's text, and the cause is also chained for its stack
			// trace.
			String errorMessage = "Unable to invoke the summary service for source table " + sourceTable
			 + ", source interval=" + sourceInterval + ". Task:" + task
			 + "\n Reason:" + e.getMessage();
			throw new VMMException(errorMessage, e);
		}
	}
	
    /**
     * Runs syncSummary on a new task instance; no table, interval or connection is set on it
     * first.
     */
    private void syncSummariesViaReflection()  throws VMMException
    {
        Object task = null; 
        
        try {
            long start = System.currentTimeMillis();
            
            // Loaded the same way as in registerSummariesViaReflection, so both depend on the same
            // class being on the classpath.
            Class taskClass = Class.forName(VMM_SUMMARY_CREATE_TASK_CLASS);
            task = taskClass.newInstance();
            
            //call the method to run the service
            invokeMethod(task, "syncSummary", new Object[0], new Class[0]);
       
        }catch (Exception e) {
            String errorMessage = "Unable to sync the summary service for " 
             + "Task:" + task
             + "\n Reason:" + e.getMessage();
            throw new VMMException(errorMessage, e);
        }
    }	

	/*
	* true if this is an upgrade verification. 
	*/
	public boolean isUpgradeVerification() {
		return upgradeVerification;
	}

	/*
	* TRUE sets this to an upgrade verification
	* @param upgradeVerification
	*/
	public void setUpgradeVerification(boolean upgradeVerification) {
		this.upgradeVerification = upgradeVerification;
	}

	/*
	 * true if this is an upgrade. 
	 */
	public boolean isUpgradeMode() {
		return upgradeMode;
	}

	/*
	 * TRUE sets this to an upgrade
	 * @param upgradeMode
	 */
	public void setUpgradeMode(boolean upgradeMode) {
		this.upgradeMode = upgradeMode;
	}
	
	/**
	 * Throws at once if technology, vendor or techpack differ. Removed dependencies and dependents
	 * whose required release no longer fits the new module are only registered on upgradeDiff, so
	 * the caller decides what to do with them. Dependencies are matched by name only.
	 */
	protected void validateUpgrade(TPModuleInfo existingInfo, TPModuleInfo newInfo) {
	    StringBuffer errMsg = new StringBuffer();
	    // tech pack compatible?
	    TpUpgradeDifference.compareAttr(newInfo.getTechnology(), existingInfo.getTechnology(), "technology", errMsg);
	    TpUpgradeDifference.compareAttr(newInfo.getVendor(), existingInfo.getVendor(), "vendor", errMsg);
	    TpUpgradeDifference.compareAttr(newInfo.getTechpack(), existingInfo.getTechpack(), "techpack", errMsg);
        
	    // A change of technology, vendor or techpack ends the validation before any dependency is
	    // looked at.
	    if (errMsg.length() > 0) {
	        throw new GomletUpgradeException(MessageCodes.GOM_CHANGE_MODINFO, new String[] {errMsg.toString()});
	    }
	    
	    // register dependencies for statistics
	    List<RequiredTPModule> existingDeps = existingInfo.getRequiredTPMList();
	    // Holds installed dependencies whose name is absent from the new module's prerequisites.
	    List<RequiredTPModule> removedDeps = new ArrayList();

        List<RequiredTPModule> newDeps = newInfo.getRequiredTPMList();
        
        boolean reAdding = false;
        // Each existing dependency is kept only if some new dependency has the same name; releases
        // are not compared here.
        for (RequiredTPModule existingDep : existingDeps) {
            reAdding = false;
            for (RequiredTPModule newDep : newDeps) {
                if (newDep.getName().equals(existingDep.getName())) { reAdding = true;}
            }
            
            // A removed dependency is registered twice: by name through registerRemoveDepenency,
            // and inside the combined error registered below.
            if (!reAdding) {
                this.upgradeDiff.registerRemoveDepenency(existingDep.getName());
                removedDeps.add(existingDep);
            }
            
        }

        // error if removing deps
	    if (removedDeps.size() > 0) {
            // errMsg must be empty here, since any content from the attribute checks would already
            // have thrown, so this buffer holds only the removed dependencies.
            errMsg = new StringBuffer("");
	        for (RequiredTPModule removedDep : removedDeps) {
	            errMsg.append(removedDep.toString() + "\n");
	        }
	    }
        // Registered rather than thrown, so the remaining checks still run.
        if (errMsg.length() > 0) {
            this.upgradeDiff.registerException(new GomletUpgradeException(MessageCodes.GOM_REMOVE_DEP, new String[] {errMsg.toString()}));
        }

        // The mirror check: each new dependency whose name is not among the existing ones is
        // registered as new.
        boolean isNewDep = false;
        for (RequiredTPModule newDep : newDeps) {
            isNewDep = true;
            for (RequiredTPModule existingDep : existingDeps) {
                if (newDep.getName().equals(existingDep.getName())) { isNewDep = false;}
            }
            if (isNewDep) {
                this.upgradeDiff.registerNewDepenency(newDep.getName());
            }
        }

        // check that tech packs depending on this one stay compatible
        List<TPModuleIdentifier> deptechs = existingInfo.getDependentTPMList();
        // For each tech pack that depends on the installed module, the new release must still
        // satisfy that pack's requirement on this module's name.
        for (TPModuleIdentifier depTech : deptechs) {
            TPModuleInfo depTechInfo = null;
            // A failed lookup is logged and ends validation, so dependents after it are not
            // checked.
            try {
                depTechInfo = this.inventoryService.getTPModuleInfo(depTech.getName(), false);
            } catch (VMMException e1) {
                logger.error(e1);
                // Returning here skips the remaining dependents and raises no error.
                return;
            }
            
            // Only requirements naming the module being upgraded are checked.
            for (TPModuleIdentifier reqtech : depTechInfo.getRequiredTPMList()) {
                if (reqtech.getName().equals(newInfo.getName())) {
                    TPVersion versionTPDependedOn = null;
                    try {
                        // The new module's compatible release and release form the version that
                        // the dependent's requirement is tested against; an invalid version string
                        // is logged and ends validation.
                        versionTPDependedOn = new TPVersion(newInfo.getCompatibleRelease(), newInfo.getRelease());
                    } catch (TPVersion.InvalidVersionStringException e) {
                        logger.error(e);
                        return;
                    }

                    // Example: if the dependent requires compatible release 2 and the new module's
                    // version is not compatible with it, a GOM_DEP_BROKEN error naming the
                    // dependent, 2 and the new compatible release is registered.
                    if (!versionTPDependedOn.isCompatible(reqtech.getCompatibleRelease())) {
                        this.upgradeDiff.registerException(new GomletUpgradeException(MessageCodes.GOM_DEP_BROKEN, new String[] 
                            { 
                            depTech.getName(), 
                            reqtech.getCompatibleRelease(), 
                            newInfo.getCompatibleRelease()
                          } ));
                    }
                }
                
            }
        }

	}

    /**
     * Returns the task given to setCallingTask, or null if none was set.
     */
    public MultiUserLockingTask getCallingTask() {
        return callingTask;
    }

    /**
     * Must be set before parse whenever upgrade mode or verification is on, because
     * handleModuleInfo logs to it.
     */
    public void setCallingTask(MultiUserLockingTask callingTask) {
        this.callingTask = callingTask;
    }

    /**
     * Returns the difference object that validateUpgrade filled, so the caller can inspect
     * registered changes and errors.
     */
    public TpUpgradeDifference getUpgradeDiff() {
        return upgradeDiff;
    }

    /**
     * Must be set before an upgrade or verification reaches validateUpgrade, which writes into it.
     */
    public void setUpgradeDiff(TpUpgradeDifference upgradeDiff) {
        this.upgradeDiff = upgradeDiff;
    }
	
}
