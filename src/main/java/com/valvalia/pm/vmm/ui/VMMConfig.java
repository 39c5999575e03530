/*
 * Holds partitioning and tablespace settings read from the "default" resource bundle and shares
 * them through one lazily created instance. getInstance builds that instance with the private
 * constructor, which copies the bundle into a Properties object through loadProperties and then
 * parses each key into a field. When the bundle cannot be loaded, the constructor calls
 * initializeForTest, which installs a preset instance in the static field instead.
 * initializeForTest can also be called directly to replace the shared instance with the presets.
 * The three setters change that one shared instance, so every caller of getInstance sees the
 * change.
 */
package com.valvalia.pm.vmm.ui;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

public class VMMConfig {

    private static final CTLogger logger = LoggingManager
	    .getLogger(VMMConfig.class);

    /**
     * Shared instance, written by getInstance and by initializeForTest, which overwrites it
     * whenever it is called.
     */
    private static VMMConfig instance = null;

    /**
     * Retention counts for each data kind: tab is read from the rawdata keys and each other prefix
     * from its own <prefix>data keys. A key that is absent or empty leaves the field at 0.
     */
    private int tabRetention;
    private int dbhRetention;
    private int wbhRetention;
    private int mbhRetention;
    private int dsmRetention;
    private int wsmRetention;
    private int msmRetention;

    /**
     * Filled from the retention.past.* keys, with the same suffixes as the retention fields, and 0
     * when absent.
     */
    private int tabPastPart;
    private int dbhPastPart;
    private int wbhPastPart;
    private int mbhPastPart;
    private int dsmPastPart;
    private int wsmPastPart;
    private int msmPastPart;

    /**
     * Filled from the retention.future.* keys, and 0 when absent.
     */
    private int tabFuturePart;
    private int dbhFuturePart;
    private int wbhFuturePart;
    private int mbhFuturePart;
    private int dsmFuturePart;
    private int wsmFuturePart;
    private int msmFuturePart;

    /**
     * Trimmed values of the partitioning.period.* keys, or null when the key is absent; no value
     * is checked against a set of allowed codes.
     */
    private String tabPeriod;
    private String dbhPeriod;
    private String wbhPeriod;
    private String mbhPeriod;
    private String dsmPeriod;
    private String wsmPeriod;
    private String msmPeriod;

    /**
     * Trimmed values of the tablespace.* keys; tab has no tablespace key or field.
     */
    private String dbhTablespace;
    private String wbhTablespace;
    private String mbhTablespace;
    private String dsmTablespace;
    private String wsmTablespace;
    private String msmTablespace;

    /**
     * Stays null unless the key holds non-blank text.
     */
    private String ncFieldAggregatorDefaultsFileName;
    
    private int varchar2ColSize;

    /**
     * In a loaded configuration this falls back to SYSTEM when the key is missing or empty.
     */
    private String systemInstance = null;

    /**
     * Stays 0 unless configured; the test presets set 10.
     */
    private int tablespacePercentageSpace = 0;

    /**
     * Returns the property without surrounding whitespace, or null when the key is absent, so
     * absent keys show as null fields.
     */
    private String trim(Properties conf, String propertyName) {
	String value = conf.getProperty(propertyName);
	if (value != null) {
	    value = value.trim();
	}
	return value;
    }

    private Properties loadProperties() {

	ResourceBundle bundle = null;

	try {
	    // Any failure to find or read the "default" bundle returns null, and the caller then falls
	    // back to test values with a warning.
	    bundle = ResourceBundle.getBundle("default");
	} catch (Exception ex) {
	    String msg = "Properties file 'default.properties' for the VMM could not be loaded. Skipping provisioning configuration";
	    // Logged only at debug level; the caller's warning is what reports the fallback at a
	    // higher level.
	    logger.debug1(msg, ex);
	    return null;
	}
	// Copies every key the bundle reports, including keys inherited from parent bundles, so the
	// constructor can use getProperty, which returns null for absent keys.
	Properties props = new Properties();
	Enumeration keys = bundle.getKeys();
	while (keys.hasMoreElements()) {
	    String key = keys.nextElement().toString();
	    props.put(key, bundle.getObject(key).toString());
	}

	return props;

    }

    private VMMConfig(boolean loadConfig) {

	// With loadConfig false the object keeps only field initializer values: ints 0, strings null,
	// summary provisioning on and signature checking not disabled. Field initializers run before
	// this body even when they are declared further down.
	if (loadConfig == false) {
	    // The guard skips building the log call when that debug level is off.
	    if (logger.isDebug4On()) {
		logger.debug4("configuring the vmm in testing mode");
	    }
	    return;
	}

	// A null result means no bundle. The fallback sets the static instance to the presets, and
	// getInstance then discards this object, which is left half-built.
	Properties properties = loadProperties();
	if (properties == null) {
	    initializeForTest();

	    logger.warn("could not load vmm configuration from default.properties, reverting to testing values (techpack signature checking disabled)...");
	    return;
	}
	// Every numeric key below follows one rule. Absent or empty text leaves the field unchanged;
	// otherwise the trimmed text is parsed, so " 7 " gives 7, while text such as "7d" throws
	// NumberFormatException out of the constructor and out of getInstance.
	String configValue = null;
	// tab reads the rawdata keys and, unlike the other kinds, has no tablespace key.
	tabPeriod = trim(properties, "valvalia.vmm.partitioning.period.rawdata");
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.rawdata");
	if (configValue != null && configValue.length() > 0) {
	    tabRetention = Integer.valueOf(configValue.trim()).intValue();
	}

	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.future.rawdata");
	if (configValue != null && configValue.length() > 0) {
	    tabFuturePart = Integer.valueOf(configValue.trim()).intValue();
	}

	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.past.rawdata");
	if (configValue != null && configValue.length() > 0) {
	    tabPastPart = Integer.valueOf(configValue.trim()).intValue();
	}

	// Each sm and bh block reads the tablespace, period, retention, future and past keys for its
	// own suffix. Each key feeds only its own field, so the order of the blocks does not change
	// the result.
	dsmTablespace = trim(properties, "valvalia.vmm.tablespace.dsmdata");
	dsmPeriod = trim(properties, "valvalia.vmm.partitioning.period.dsmdata");
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.dsmdata");
	if (configValue != null && configValue.length() > 0) {
	    dsmRetention = Integer.valueOf(configValue.trim()).intValue();
	}
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.future.dsmdata");
	if (configValue != null && configValue.length() > 0) {
	    dsmFuturePart = Integer.valueOf(configValue.trim()).intValue();
	}
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.past.dsmdata");
	if (configValue != null && configValue.length() > 0) {
	    dsmPastPart = Integer.valueOf(configValue.trim()).intValue();
	}

	wsmTablespace = trim(properties, "valvalia.vmm.tablespace.wsmdata");
	wsmPeriod = trim(properties, "valvalia.vmm.partitioning.period.wsmdata");
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.wsmdata");
	if (configValue != null && configValue.length() > 0) {
	    wsmRetention = Integer.valueOf(configValue.trim()).intValue();
	}
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.future.wsmdata");
	if (configValue != null && configValue.length() > 0) {
	    wsmFuturePart = Integer.valueOf(configValue.trim()).intValue();
	}
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.past.wsmdata");
	if (configValue != null && configValue.length() > 0) {
	    wsmPastPart = Integer.valueOf(configValue.trim()).intValue();
	}

	msmTablespace = trim(properties, "valvalia.vmm.tablespace.msmdata");
	msmPeriod = trim(properties, "valvalia.vmm.partitioning.period.msmdata");
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.msmdata");
	if (configValue != null && configValue.length() > 0) {
	    msmRetention = Integer.valueOf(configValue.trim()).intValue();
	}
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.future.msmdata");
	if (configValue != null && configValue.length() > 0) {
	    msmFuturePart = Integer.valueOf(configValue.trim()).intValue();
	}
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.past.msmdata");
	if (configValue != null && configValue.length() > 0) {
	    msmPastPart = Integer.valueOf(configValue.trim()).intValue();
	}

	dbhTablespace = trim(properties, "valvalia.vmm.tablespace.dbhdata");
	dbhPeriod = trim(properties, "valvalia.vmm.partitioning.period.dbhdata");
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.dbhdata");
	if (configValue != null && configValue.length() > 0) {
	    dbhRetention = Integer.valueOf(configValue.trim()).intValue();
	}

	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.future.dbhdata");
	if (configValue != null && configValue.length() > 0) {
	    dbhFuturePart = Integer.valueOf(configValue.trim()).intValue();
	}

	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.past.dbhdata");
	if (configValue != null && configValue.length() > 0) {
	    dbhPastPart = Integer.valueOf(configValue.trim()).intValue();
	}

	wbhTablespace = trim(properties, "valvalia.vmm.tablespace.wbhdata");
	wbhPeriod = trim(properties, "valvalia.vmm.partitioning.period.wbhdata");
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.wbhdata");
	if (configValue != null && configValue.length() > 0) {
	    wbhRetention = Integer.valueOf(configValue.trim()).intValue();
	}

	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.future.wbhdata");
	if (configValue != null && configValue.length() > 0) {
	    wbhFuturePart = Integer.valueOf(configValue.trim()).intValue();
	}

	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.past.wbhdata");
	if (configValue != null && configValue.length() > 0) {
	    wbhPastPart = Integer.valueOf(configValue.trim()).intValue();
	}

	mbhTablespace = trim(properties, "valvalia.vmm.tablespace.mbhdata");
	mbhPeriod = trim(properties, "valvalia.vmm.partitioning.period.mbhdata");
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.mbhdata");
	if (configValue != null && configValue.length() > 0) {
	    mbhRetention = Integer.valueOf(configValue.trim()).intValue();
	}
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.future.mbhdata");
	if (configValue != null && configValue.length() > 0) {
	    mbhFuturePart = Integer.valueOf(configValue.trim()).intValue();
	}
	configValue = properties
		.getProperty("valvalia.vmm.partitioning.retention.past.mbhdata");
	if (configValue != null && configValue.length() > 0) {
	    mbhPastPart = Integer.valueOf(configValue.trim()).intValue();
	}

	configValue = properties
		.getProperty("valvalia.vmm.techpack.provision.summaries");
	// Only the text true, in any letter case, enables provisioning. "TRUE" gives true, while
	// "yes", or " true" with a leading blank, gives false because this value is not trimmed. An
	// absent or empty key keeps the initializer value true.
	if (configValue != null && configValue.length() != 0) {
	    provisionSummariesOnTeckPackInstall = configValue.toLowerCase()
		    .equals("true") ? true : false;
	}
	
	configValue = properties
		.getProperty("valvalia.vmm.techpack.tablespace.percentagesize");
	if (configValue != null && configValue.length() != 0) {
	    // The value is parsed as a whole number, so "12.5" throws NumberFormatException.
	    tablespacePercentageSpace = Integer
		    .valueOf(configValue.trim()).intValue();
	}

	configValue = properties.getProperty("valvalia.vmm.techpack.varchar2.column.size");
	if (configValue != null && configValue.length() > 0) {
	    varchar2ColSize = Integer.valueOf(configValue.trim()).intValue();
	}
        
	systemInstance = properties.getProperty("valvalia.vmm.system.fdn");
	// An absent or empty value becomes SYSTEM. A value made only of blanks passes this length
	// check and is stored as an empty string after the trim.
	if (systemInstance == null || systemInstance.length() == 0) {
	    systemInstance = "SYSTEM";
	} else {
	    systemInstance = systemInstance.trim();
	}
	
	configValue = properties.getProperty("valvalia.vmm.nc_field_aggregator_defaults.file.name");
	// The check runs on the trimmed text, so a blank value leaves the field null.
	if (configValue != null && configValue.trim().length() != 0) {
	    ncFieldAggregatorDefaultsFileName = configValue.trim();
	}

    }

    /**
     * Lazy and synchronized, so one config is built and no thread sees the test instance before
     * its fields are filled.
     */
    public static synchronized VMMConfig getInstance() {
	if (instance == null) {
	    VMMConfig config = new VMMConfig(true);
	    // the constructor installs the test instance itself when no configuration could be loaded
	    if (instance == null) {
		instance = config;
	    }
	}
	return instance;
    }

    public boolean isProvisionSummariesOnTechPackInstall() {
	return provisionSummariesOnTeckPackInstall;
    }

    /**
     * Declared after the constructor but set before its body runs. The test presets leave it true,
     * so only the provision.summaries key can turn it off.
     */
    private boolean provisionSummariesOnTeckPackInstall = true;

    /**
     * Only initializeForTest sets this, so it is true only on instances built from the presets.
     */
    private boolean techpackSignatureDisabled = false;

    public boolean isTechpackSignatureDisabled() {
	return techpackSignatureDisabled;
    }

    /**
     * Replaces the shared instance unconditionally, even one already loaded from configuration, so
     * later getInstance calls return the presets. Fields not set here keep their initializer
     * values: varchar2ColSize stays 0, the nc field aggregator file name stays null and summary
     * provisioning stays true.
     */
    public static void initializeForTest() {
	instance = new VMMConfig(false);

	instance.dsmPeriod = "D";
	instance.dsmRetention = 1;
	instance.dsmPastPart = 1;
	instance.dsmFuturePart = 1;

	instance.wsmPeriod = "W";
	instance.wsmRetention = 1;
	instance.wsmPastPart = 1;
	instance.wsmFuturePart = 1;

	instance.msmPeriod = "M";
	instance.msmRetention = 1;
	instance.msmPastPart = 1;
	instance.msmFuturePart = 1;

	instance.tabPeriod = "D";
	instance.tabRetention = 1;
	instance.tabPastPart = 1;
	instance.tabFuturePart = 1;

	instance.systemInstance = "SYSTEM";

	// The chained assignment gives the three sm kinds the same tablespace name.
	instance.dsmTablespace = instance.msmTablespace = instance.wsmTablespace = "traffic_large";

	instance.techpackSignatureDisabled = true;

	instance.tablespacePercentageSpace = 10;

	// DBH
	instance.dbhPeriod = "W";
	instance.dbhRetention = 1;
	instance.dbhFuturePart = 1;
	// The bh kinds keep 52 past parts against 1 future part, while the sm and tab kinds use 1 for
	// both.
	instance.dbhPastPart = 52;

	instance.dbhTablespace = "TRAFFIC_JUMBO";

	// WBH
	instance.wbhPeriod = "M";
	instance.wbhRetention = 1;
	instance.wbhFuturePart = 1;
	instance.wbhPastPart = 52;

	instance.wbhTablespace = "TRAFFIC_JUMBO";

	// MBH
	instance.mbhPeriod = "M";
	instance.mbhRetention = 1;
	instance.mbhFuturePart = 1;
	instance.mbhPastPart = 52;

	instance.mbhTablespace = "TRAFFIC_JUMBO";
    }

    /**
     * @return Returns the dbhFuturePart.
     */
    public int getDbhFuturePart() {
	return dbhFuturePart;
    }

    /**
     * @return Returns the dbhPastPart.
     */
    public int getDbhPastPart() {
	return dbhPastPart;
    }

    /**
     * @return Returns the dbhPeriod.
     */
    public String getDbhPeriod() {
	return dbhPeriod;
    }

    /**
     * @return Returns the dbhRetention.
     */
    public int getDbhRetention() {
	return dbhRetention;
    }

    /**
     * @return Returns the dbhTablespace.
     */
    public String getDbhTablespace() {
	return dbhTablespace;
    }

    /**
     * @return Returns the dsmFuturePart.
     */
    public int getDsmFuturePart() {
	return dsmFuturePart;
    }

    /**
     * @return Returns the dsmPastPart.
     */
    public int getDsmPastPart() {
	return dsmPastPart;
    }

    /**
     * @return Returns the dsmPeriod.
     */
    public String getDsmPeriod() {
	return dsmPeriod;
    }

    /**
     * @return Returns the dsmRetention.
     */
    public int getDsmRetention() {
	return dsmRetention;
    }

    /**
     * @return Returns the dsmTablespace.
     */
    public String getDsmTablespace() {
	return dsmTablespace;
    }

    /**
     * @return Returns the mbhFuturePart.
     */
    public int getMbhFuturePart() {
	return mbhFuturePart;
    }

    /**
     * @return Returns the mbhPastPart.
     */
    public int getMbhPastPart() {
	return mbhPastPart;
    }

    /**
     * @return Returns the mbhPeriod.
     */
    public String getMbhPeriod() {
	return mbhPeriod;
    }

    /**
     * @return Returns the mbhRetention.
     */
    public int getMbhRetention() {
	return mbhRetention;
    }

    /**
     * @return Returns the mbhTablespace.
     */
    public String getMbhTablespace() {
	return mbhTablespace;
    }

    /**
     * @return Returns the msmFuturePart.
     */
    public int getMsmFuturePart() {
	return msmFuturePart;
    }

    /**
     * @return Returns the msmPastPart.
     */
    public int getMsmPastPart() {
	return msmPastPart;
    }

    /**
     * @return Returns the msmPeriod.
     */
    public String getMsmPeriod() {
	return msmPeriod;
    }

    /**
     * @return Returns the msmRetention.
     */
    public int getMsmRetention() {
	return msmRetention;
    }

    /**
     * @return Returns the msmTablespace.
     */
    public String getMsmTablespace() {
	return msmTablespace;
    }

    /**
     * @return Returns the systemInstance.
     */
    public String getSystemInstance() {
	return systemInstance;
    }

    /**
     * @return Returns the tabFuturePart.
     */
    public int getTabFuturePart() {
	return tabFuturePart;
    }

    /**
     * @return Returns the tabPastPart.
     */
    public int getTabPastPart() {
	return tabPastPart;
    }

    /**
     * @return Returns the tabPeriod.
     */
    public String getTabPeriod() {
	return tabPeriod;
    }

    /**
     * @return Returns the tabRetention.
     */
    public int getTabRetention() {
	return tabRetention;
    }

    /**
     * Changes the shared instance in place. Otherwise only the constructor and initializeForTest
     * set this field, and the change lasts until initializeForTest replaces the instance.
     */
    public void setTabRetention(int tabRetention) {
	this.tabRetention = tabRetention;
    }

    /**
     * @return Returns the wbhFuturePart.
     */
    public int getWbhFuturePart() {
	return wbhFuturePart;
    }

    /**
     * @return Returns the wbhPastPart.
     */
    public int getWbhPastPart() {
	return wbhPastPart;
    }

    /**
     * @return Returns the wbhPeriod.
     */
    public String getWbhPeriod() {
	return wbhPeriod;
    }

    /**
     * @return Returns the wbhRetention.
     */
    public int getWbhRetention() {
	return wbhRetention;
    }

    /**
     * Like setTabRetention, this changes the one shared instance, and the value lasts until
     * initializeForTest replaces it.
     */
    public void setWbhRetention(int wbhRetention) {
	this.wbhRetention = wbhRetention;
    }

    /**
     * @return Returns the wbhTablespace.
     */
    public String getWbhTablespace() {
	return wbhTablespace;
    }

    /**
     * @return Returns the wsmFuturePart.
     */
    public int getWsmFuturePart() {
	return wsmFuturePart;
    }

    /**
     * @return Returns the wsmPastPart.
     */
    public int getWsmPastPart() {
	return wsmPastPart;
    }

    /**
     * @return Returns the wsmPeriod.
     */
    public String getWsmPeriod() {
	return wsmPeriod;
    }

    /**
     * @return Returns the wsmRetention.
     */
    public int getWsmRetention() {
	return wsmRetention;
    }

    /**
     * @return Returns the wsmTablespace.
     */
    public String getWsmTablespace() {
	return wsmTablespace;
    }

    /**
     * @return the tablespacePercentageSpace
     */
    public int getTablespacePercentageSpace() {
	// Returns the parsed percentage key, 0 when it is unset, or 10 on the presets.
	return tablespacePercentageSpace;
    }

    /**
     * @return the ncFieldAggregatorDefaultsFileName
     */
    public String getNCFieldAggregatorDefaultsFileName() {
	// Null unless a loaded configuration names a non-blank file; the presets leave it null.
	return this.ncFieldAggregatorDefaultsFileName;
    }

    /**
     * @return the varchar2ColSize
     */
    public int getVarchar2ColSize() {
        // Returns 0 unless the column size key is set, and the presets also leave it at 0.
        return varchar2ColSize;
    }

    /**
     * @param varchar2ColSize the varchar2ColSize to set
     */
    public void setVarchar2ColSize(int varchar2ColSize) {
        // Like the retention setters, this changes the one shared instance that every caller of
        // getInstance sees.
        this.varchar2ColSize = varchar2ColSize;
    }    


}
