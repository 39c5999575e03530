/*
 * Installs tech pack modules as an Ant task, taking the module list either from the one name
 * passed to execute(String) or from a list file under tpRoot, and doing the work under a
 * multi-user lock. verifyModules first checks the signature files of the metalayer, loadmap and
 * report template files of the listed modules, and it stops the run before any database work if a
 * check fails. processModules then works through each module in turn: it checks tablespace free
 * space, reads the name and release from main.xml, builds database objects from the metalayer,
 * runs the loadmap and loader admin tools, imports report templates, commits the DML connection
 * and writes audit entries. The currentTechPack, currentTechPackRelease and currentTechPackVersion
 * fields are set from main.xml when a module starts and cleared when it ends, and the audit
 * messages and a JVM shutdown hook read them. tpRoot and lcmAdmin must be set before execute, and
 * execute() also needs the module list file name.
 */
package com.valvalia.pm.vmm.ui;

import com.comnitel.ant.BootstrapHelper;
import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.util.FastTokenizer;
import com.valvalia.digest.FileVerifier;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.GomletUpgradeException;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.lcm.dao.LoaderConfigurationDAO;
import com.valvalia.pm.vmm.lcm.model.LoaderConfiguration;
import com.valvalia.pm.vmm.service.AuditLogServiceImpl;
import com.valvalia.pm.vmm.service.DescriminatorServiceImpl;
import com.valvalia.pm.vmm.service.ServiceManager;
import com.valvalia.pm.vmm.service.dictionary.TableManager;
import com.valvalia.pm.vmm.service.spi.archive.ArchiveService;
import com.valvalia.pm.vmm.service.spi.audit.model.AuditLogData;
import com.valvalia.pm.vmm.service.spi.descriminator.model.DescriminatorData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.EntityTableData;
import com.valvalia.pm.vmm.tablemapper.TableMapper;
import com.valvalia.pm.vmm.tablemapper.TableMapperLoader;
import com.valvalia.pm.vmm.xml.ModuleInstallException;
import com.valvalia.pm.vmm.xml.ProcessingException;
import com.valvalia.pm.vmm.xml.SystemModule;
import com.valvalia.pm.vmm.xml.XMLFileLoader;
import com.valvalia.pm.vmm.xml.XMLFileProcessor;
import com.valvalia.vmm.dbservice.DBServiceManager;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.dictionary.EntityHierarchyTypeDAO;
import com.watchmark.common.expressions.kpi.Rate;
import com.watchmark.common.util.WmSqlUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import oracle.jdbc.driver.OracleTypes;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.FileSet;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This ant task checks and installs a tech pack
 */
public class ApplyTechpacksTask extends MultiUserLockingTask
{
    protected static final CTLogger logger = LoggingManager
            .getLogger(ApplyTechpacksTask.class);
    /**
     * Name of the subdirectory under a module version directory that holds the metalayer XML in
     * the new layout; getMetaLayerDir does not add it when oldLayout is set.
     */
    private static final String METALAYER = "metalayer";
    /**
     * Set by execute(String) to the single module it was asked to install; the list-driven
     * execute() leaves it unchanged.
     */
    protected String techPackName = null;
    protected String tpVersion = null;
    private static final String DDIMPORTER_SYSTEM_VALUE = "DICTIONARY_AGENT_DISABLE";
    private static final String LOADMAPS = "loadmaps";
    private static final String REPORT_TEMPLATE_DIR = "reports";
    private static final String REPORT_TEMPLATE_DIR_9_2 = "reports.9.2";
    /**
     * Cached WMCROOT/conf/vmm directory, filled on first use by getVMMConfDir; tablespace
     * properties files are looked up there.
     */
    private File vmmConfDir = null;
    /**
     * When true, processModules hands each module to upgrade() instead of
     * XMLFileProcessor.processModule, and this class's upgrade throws IllegalStateException, so
     * the flag needs a subclass that overrides upgrade.
     */
    private boolean upgradeMode = false;
    /**
     * Name of the module list file, resolved against tpRoot by getTechpacks; while it is null,
     * execute() does nothing.
     */
    protected String newTechpacks = null;
    /**
     * Name of the module being worked on, read from main.xml; it is null between modules, and the
     * shutdown hook takes a non-null value to mean a module was left half done.
     */
    protected String currentTechPack = null;
    /**
     * Release attribute of the current module from main.xml, written into each audit entry;
     * cleared together with currentTechPack.
     */
    private String currentTechPackRelease = null;
    private String currentTechPackVersion = null;
    /**
     * Directory handed to DBServiceManager.debug after each module is processed; setDebugDir
     * checks that it exists.
     */
    private File debugDir = null;
    /**
     * Selects the directory layout. With false, a list line "name version" maps to
     * tpRoot/name/version, which holds metalayer, loadmaps and report subdirectories. With true,
     * the whole line names a directory under tpRoot that is itself the metalayer, and loadmaps are
     * not applied.
     */
    private boolean oldLayout = false;

    /**
     * JDBC escape call of a stored procedure whose single out parameter is a cursor;
     * checkTablespaceSizes reads column 1 as the tablespace name and column 2 as its free
     * percentage.
     */
    private final String GET_TABLESPACE_SIZES = "{ call vmm_tp_tablespace_check_pkg.return_tablespace_sizes(?)}";

    /**
     * Rate values appended by setSummarize in the order of its letters and handed to
     * XMLFileProcessor.
     */
    protected List summaryTypes = new ArrayList();
    /**
     * Passed to TableManager when processModules builds it.
     */
    private boolean allowTableExtensions = true;
    private String lcmAdmin = null;
    private String loaderAdmin = null;
    private String summarize = null;
    private String processGroup = null;
    /**
     * Passed to TableManager, ServiceManager and DBServiceManager, so the three of them agree on
     * how columns are named.
     */
    private boolean useFieldIdsForColumns = false;
    /**
     * Marks a customised tech pack. It selects the customisation audit messages, turns on the
     * collection of customised entities, and must be true before files whose names contain
     * "customised" can pass verification.
     */
    protected boolean isCustomisedTP = false;
    /**
     * When true, checkPromptTPModuleTablespaceProperties skips the file lookup and the prompt and
     * returns null at once.
     */
    private boolean useDefaultTablespaces = false;
    /**
     * Volatile because the shutdown hook thread reads it; it is set to true only after the module
     * loop finishes without an exception.
     */
    private volatile boolean allModulesCompleted = false;
    /**
     * Volatile for the shutdown hook thread; set by verifyAndProcesss when processing throws, so
     * the hook does not also report the run as interrupted.
     */
    private volatile boolean installFailed = false;
    /**
     * Hierarchy mode read from the database at the start of processModules; it decides whether the
     * system module is installed or a Generic technology is created.
     */
    protected boolean ncMode;
    /**
     * A signature file sits beside its raw file with this suffix appended, e.g. main.xml is
     * checked against main.xml.signature.
     */
    private static final String SIGNATURE_EXTENSION = ".signature";
    private static final String KEYFILE_LOCATION = "/resources/com/valvalia/pm/vmm/P";
    private static final String CUSTOM_KEYFILE_LOCATION = "/resources/com/valvalia/pm/vmm/PCust";
    /**
     * Shared by every instance of the task; verifySignature sets its file and signature file and
     * then executes it, so two verifications must not run at the same time.
     */
    private static FileVerifier fileVerifier = new FileVerifier();
    /**
     * Verifier for files with "customised" in their name, configured in the static block with its
     * own key location.
     */
    private static FileVerifier customFileVerifier;
    protected ServiceManager serviceMgr = null;
    /**
     * Default executable run by invokeImportExportTool; setReportImportExportTool replaces it.
     */
    private String reportImportExportTool = "report_impexp";
    // The report_impexp arguments
    private String reportImportExportUsername = null;
    private String reportImportExportPassword = null;
    
    // rehoming
	private static String REHOMING_CFG_PROPERTY;
	private static String REHOMING_DEFAULT_VALUE;



    /**
     * Resolver given to the SAX builder that parses datasource files. Any external entity, such as
     * a DTD reference, resolves to an empty stream, so parsing does not read the resource the file
     * refers to.
     */
    public class NoOpEntityResolver implements EntityResolver
    {
        public InputSource resolveEntity(String publicId,
                String systemId)
        {
            return (new InputSource(new ByteArrayInputStream(
                    new byte[0])));
        }
    }

    /**
     * Takes the default for creating summary tables from VMMConfig; a later setCreateSummaryTables
     * call from the build file replaces it. The field initialiser of createSummaryTables runs
     * before this body, so it does not undo the value set here.
     */
    public ApplyTechpacksTask()
    {
        setCreateSummaryTables(VMMConfig.getInstance().isProvisionSummariesOnTechPackInstall());
    }

    /**
     * Path of the executable run with -load for each loadmap file; verifyAndProcesss refuses to
     * start while it is null.
     */
    public void setLcmAdmin(String lcmAdmin)
    {
        this.lcmAdmin = lcmAdmin;
    }

    /**
     * Path of the executable run with -init for each new data source loader in applyLoader.
     */
    public void setLoaderAdmin(String loaderAdmin)
    {
        this.loaderAdmin = loaderAdmin;
    }

    public void setOldLayout(boolean layout)
    {
        oldLayout = layout;
    }

    public void setNewTechpacks(String file)
    {

        newTechpacks = file;
    }

    public void setReportImportExportTool(String reportImportExportTool)
    {
        this.reportImportExportTool = reportImportExportTool;
    }

    /**
     * A null or blank group is ignored and the previous value is kept, so getSapEntry falls back
     * to a group named "load" plus the loader name.
     */
    public void setProcessGroup(String group)
    {
        if (group != null && group.trim().length() > 0)
        {
            this.processGroup = group;
        }
    }

    /**
     * Each character must be D, W or M and appends the daily, weekly or monthly Rate in order, so
     * "DM" adds daily then monthly and "DD" adds daily twice. Values from repeated calls
     * accumulate. An invalid character throws BuildException after the earlier letters were
     * already added, so "DX" leaves daily in the list; a null argument fails on length().
     */
    public void setSummarize(String types)
    {
        this.summarize = types;
        for (int i = 0; i < summarize.length(); i++)
        {
            char opt = summarize.charAt(i);
            if (opt == 'D')
            {
                summaryTypes.add(Rate.daily);
            }
            else if (opt == 'W')
            {
                summaryTypes.add(Rate.weekly);
            }
            else if (opt == 'M')
            {
                summaryTypes.add(Rate.monthly);
            }
            else
            {
                throw new BuildException(opt + " is not a valid summary type");
            }
        }

        if (logger.isDebug1On())
        {
            logger.debug1("techpack install set to provision: " + types
                    + " summaries ");
        }
    }

    /**
     * Validates the path when the attribute is set, so a wrong path fails while the build file is
     * configured rather than during processing. It assigns the tpRoot field that getTechpacks and
     * getModuleDir read.
     */
    public void setTPRoot(String dir)
    {
        tpRoot = new File(dir);
        if (!tpRoot.exists())
        {
            throw new BuildException("TPRoot " + dir + " does not exist");
        }
        if (!tpRoot.isDirectory())
        {
            throw new BuildException(dir + " is not a directory");
        }
    }

    /**
     * Validated at set time like TPRoot; the directory is only read back by
     * dbServiceManager.debug.
     */
    public void setDebugDir(String dir)
    {
        debugDir = new File(dir);
        if (!debugDir.exists())
        {
            throw new BuildException("debugDir " + dir + " does not exist");
        }
        if (!debugDir.isDirectory())
        {
            throw new BuildException(dir + " is not a directory");
        }
    }

    /**
     * Declared false, but instance initialisers run before the constructor body, so the
     * constructor's value from VMMConfig replaces this default.
     */
    protected boolean createSummaryTables = false;

    /**
     * Runs once per class load: both verifiers get ASCII mode and their own key resource, and the
     * rehoming defaults are assigned.
     */
    static
    {
        fileVerifier.setAscii(true);
        fileVerifier.setKeyLocation(KEYFILE_LOCATION);
        customFileVerifier = new FileVerifier();
        customFileVerifier.setAscii(true);
        customFileVerifier.setKeyLocation(CUSTOM_KEYFILE_LOCATION);
        REHOMING_CFG_PROPERTY = "rehoming_config";
        REHOMING_DEFAULT_VALUE = "allow all";
    }

    /**
     * The value is handed to ServiceManager and XMLFileProcessor in processModules, so it must be
     * set before execute to take effect.
     */
    public void setCreateSummaryTables(boolean value){
    	this.createSummaryTables = value;

    	if(logger.isDebug4On())
    		logger.debug4("implicit creation of summaries enabled=" + this.createSummaryTables);

    }

    public void setAllowTechPackExtensions(boolean value)
    {
        allowTableExtensions = value;
    }

    /**
     * Reads the list of Techpackages from the Tech Package filtered list.
     *
     * @return List tech packages
     */
    protected List getTechpacks()
    {
        // A missing list file gives an empty list after a verbose log, and both callers treat an
        // empty list as nothing to do.
        File file = new File(tpRoot, newTechpacks);
        if (!file.exists())
        {
            log(logger.localise(32,
                    new String[] { file.getAbsolutePath() }), Project.MSG_VERBOSE);
            return Collections.EMPTY_LIST;
        }
        List modules = new ArrayList();

        // The reader decodes the file with the platform default charset.
        try (InputStream inputStream = new FileInputStream(file);
            Reader reader = new InputStreamReader(inputStream);
            BufferedReader buffer = new BufferedReader(reader))
        {
            // Lines starting with # and empty lines are skipped; other lines are kept exactly as
            // read, including surrounding spaces. For example, the lines "#x", "" and "abc 2.0"
            // yield ["abc 2.0"].
            String line = null;
            while ((line = buffer.readLine()) != null)
            {
                // ignore comment lines
                if (line.startsWith("#") || "".equals(line))
                {
                    continue;
                }

                modules.add(line);
            }
        }
        catch (IOException ex)
        {
            throw new BuildException("Could not read file " + file, ex);
        }

        return modules;
    }

    /**
     * Installs the single named tech pack.
     * 
     * @param techPackName
     */
    public void execute(String techPackName) throws BuildException
    {
        // Installs exactly one module under the lock; a null name is rejected before the lock is
        // touched.
        if (techPackName == null)
        {
            throw new BuildException(getClass()
                    + " the specified techPackName is null");
        }

        this.techPackName = techPackName;
        List modules = new ArrayList();
        modules.add(techPackName);

        // releaseLock runs in the finally block whether or not the lock was obtained; a failure
        // there is only logged, so it cannot replace the exception that ended the run.
        try
        {
            // now check the multiuser multiuser.lock
            logger.debug3("Acquiring VMM multiuser lock...");

            // When the lock is held elsewhere the run fails with a BuildException.
            if (acquireLock())
            {
                logger.debug3("VMM multiuser lock acquired.");
                this.verifyAndProcesss(modules);
            }
            else
            {
                // if we could not get the lock then we'll get out
                logger.debug3("VMM multiuser lock unavailable.");
                log(logger.localise(
                        MessageCodes.UNABLE_TO_ACQUIRE_LOCK,
                        new String[] {}), Project.MSG_WARN);
                throw new BuildException(logger.localise(
                        MessageCodes.UNABLE_TO_ACQUIRE_LOCK, new String[] {}));
            }
        }
        catch (IOException ioe)
        {
            throw new BuildException(logger.localise(
                    MessageCodes.ERROR_ACQUIRING_LOCK,
                    new String[] { ioe.getMessage() }), ioe);
        }
        finally
        {
            // now release the multiuser lock lock
            try
            {
                releaseLock();
                logger.debug3("VMM multiuser lock released.");
            }
            catch (IOException ioe)
            {
                logger.debug3("Failed to release multiuser lock ["
                        + ioe.getMessage() + "]");
                logger.debug4("", ioe);
            }
        }
    }

    public void execute() throws BuildException
    {
        // Entry point that Ant calls. While newTechpacks is unset it does nothing, and an empty or
        // missing list warns and returns before the lock is requested.
        if (newTechpacks != null)
        {
            List modules = getTechpacks();
            if (modules.size() == 0)
            {
                log(
                        logger
                                .localise(
                                        33,
                                        new String[] {}), Project.MSG_WARN);
                return;
            }

            try
            {
                // now check the multiuser multiuser.lock
                logger.debug3("Acquiring VMM multiuser lock...");

                // Same locking sequence as execute(String): a lock held elsewhere ends the run
                // with a warning and a BuildException, and an IOException while locking becomes a
                // localised BuildException.
                if (acquireLock())
                {
                    logger.debug3("VMM multiuser lock acquired.");
                    this.verifyAndProcesss(modules);
                }
                else
                {
                    // if we could not get the lock then we'll get out
                    logger.debug3("VMM multiuser lock unavailable.");
                    log(logger
                            .localise(
                                    MessageCodes.UNABLE_TO_ACQUIRE_LOCK,
                                    new String[] {}), Project.MSG_WARN);
                    throw new BuildException(logger.localise(
                            MessageCodes.UNABLE_TO_ACQUIRE_LOCK, new String[] {}));
                }
            }
            catch (IOException ioe)
            {
                throw new BuildException(logger.localise(
                        MessageCodes.ERROR_ACQUIRING_LOCK,
                        new String[] { ioe.getMessage() }), ioe);
            }
            finally
            {
                // now release the multiuser lock lock
                try
                {
                    releaseLock();
                    logger.debug3("VMM multiuser lock released.");
                }
                catch (IOException ioe)
                {
                    logger.debug3("Failed to release multiuser lock ["
                            + ioe.getMessage() + "]");
                    logger.debug4("", ioe);
                }
            }
        }
    }

    /**
     * Requires tpRoot and lcmAdmin. Signatures of every listed module are checked before any
     * module is processed, so one bad file stops the run before the database changes. Any
     * exception from either step sets installFailed, is written to the audit log on a connection
     * in autocommit mode, and is rethrown as BuildException; closeConnections runs in every case.
     */
    private void verifyAndProcesss(List modules)
    {
        if (tpRoot == null)
        {
            throw new BuildException("tpRoot not set");
        }
        if (lcmAdmin == null)
        {
            throw new BuildException("lcmAdmin not set");
        }
        if (modules.size() == 0)
        {

            log(
                    logger
                            .localise(
                                    33,
                                    new String[] {}), Project.MSG_WARN);
            return;
        }
        AuditLogServiceImpl alsImpl = null;
        AuditLogData auditLog = null;
        try
        {
            Connection auditLogConnection = getConnection();
            auditLogConnection.setAutoCommit(true);
            alsImpl = AuditLogServiceImpl.getInstance(auditLogConnection);
            // verifyModules reports failures by throwing BuildException, which the catch below
            // also records in the audit log.
            verifyModules(modules); // signature check
            processModules(modules); // real work
        }
        catch (Exception ex)
        {
            installFailed = true;
            String errorMessage = "Error while processing modules. Reason: "
                    + ex.getMessage();
            logger.debug4(errorMessage, ex);
            logger.error(ex);

            // The entry names whichever tech pack is current when the failure surfaces; that is
            // null if the module's fields had already been cleared or if its main.xml carried no
            // name.
            auditLog = getInstallFailedMessage(ex);

            this.insertAuditLog(alsImpl, auditLog);

            throw new BuildException(errorMessage, ex);
        }
        finally
        {

            this.closeConnections();
        }
    }

    /**
     * Returns install failed message
     * 
     * @param ex
     *            Exception which caused install to fail
     * @return AuditLogData instance
     * 
     */
    private AuditLogData getInstallFailedMessage(Exception ex)
    {
        // Chooses the customisation failure message or the install failure message by
        // isCustomisedTP; the timestamp is the time of the failure.
        AuditLogData auditLog = null;
        if (this.isCustomisedTP())
        {

            auditLog = new AuditLogData(getCurrentTechPack(),
                    getCurrentTechPackRelease(), System.currentTimeMillis(),
                    logger.localise(MessageCodes.CUSTOMIZATION_TECHPACK_FAILED,
                            new String[] { this.getCurrentTechPack(),
                                    "The following Exception was thrown: "
                                            + ex.getMessage() }));

        }
        else
        {
            auditLog = new AuditLogData(getCurrentTechPack(),
                    getCurrentTechPackRelease(), System.currentTimeMillis(),
                    logger.localise(MessageCodes.INSTALL_TECHPACK_FAILED,
                            new String[] { this.getCurrentTechPack(),
                                    "The following Exception was thrown: "
                                            + ex.getMessage() }));
        }
        return auditLog;
    }

    void processModules(List modules) throws SQLException, LocalizedException
    {
        // Uses three connections. DDL and DML run without autocommit, and the DML one is committed
        // once per module; the audit connection is in autocommit so audit rows survive a rollback.
        // A failure in a module rolls back that module's uncommitted DML and ends the loop, while
        // modules committed earlier stay applied and appliedModules records them for the shutdown
        // hook.
        Connection ddlConnection = getConnection();
        ddlConnection.setAutoCommit(false);
        Connection dmlConnection = getConnection();
        dmlConnection.setAutoCommit(false);
        Connection auditLogConnection = getConnection();
        auditLogConnection.setAutoCommit(true);
        final AuditLogServiceImpl alsImpl = AuditLogServiceImpl
                .getInstance(auditLogConnection);
        // Holds the names of committed modules; it is final so the shutdown hook can read it.
        final ArrayList appliedModules = new ArrayList();
        // The hook runs when the JVM exits, after a normal finish as well as after an interrupt,
        // and each call registers a new one. It reports an interruption only when a module name is
        // still set and no failure was recorded, because the name is cleared when a module
        // finishes. It then reports whether all, some or none of the modules were applied.
        Runtime
                .getRuntime()
                .addShutdownHook(
                        new Thread("TPInstallShutdown")
                        {
                            public void run()
                            {
                                // Check-only runs apply nothing, so the hook has nothing to
                                // report.
                                if (ApplyTechpacksTask.this.getCheckOnly())
                                {
                                    return;
                                }
                                logger
                                        .debug4("Running ApplyTechpacksTask shutdown hook...");
                                try
                                {
                                    if (ApplyTechpacksTask.this
                                            .getCurrentTechPack() != null
                                            && !ApplyTechpacksTask.this.installFailed)
                                    {
                                        logger
                                                .debug4("ApplyTechpacksTask interrupted...");
                                        String installTerminatedMsg = logger
                                                .localise(
                                                        MessageCodes.INSTALL_TECHPACK_INTERRUPTED,
                                                        new String[] { ApplyTechpacksTask.this
                                                                .getCurrentTechPack() });
                                        ApplyTechpacksTask.this
                                                .log(installTerminatedMsg);
                                        AuditLogData ald = new AuditLogData(
                                                ApplyTechpacksTask.this
                                                        .getCurrentTechPack(),
                                                ApplyTechpacksTask.this
                                                        .getCurrentTechPackRelease(),
                                                System.currentTimeMillis(),
                                                installTerminatedMsg);
                                        ApplyTechpacksTask.this.insertAuditLog(
                                                alsImpl, ald);

                                        try
                                        {
                                            // Frees the lock so later runs are not blocked after
                                            // an interrupted install; an IOException is ignored
                                            // because the JVM is already exiting.
                                            ApplyTechpacksTask.this
                                                    .releaseLock();
                                        }
                                        catch (IOException ioe)
                                        {
                                            // NO act
                                        }
                                    }
                                    else
                                    {
                                        logger
                                                .debug4("Normal ApplyTechpacksTask shutdown.");
                                    }
                                    if (ApplyTechpacksTask.this.allModulesCompleted)
                                    {
                                        ApplyTechpacksTask.this
                                                .log(
                                                        logger
                                                                .localise(
                                                                        MessageCodes.ALL_MODULES_APPLIED,
                                                                        new String[] {}),
                                                        Project.MSG_INFO);
                                    }
                                    else if (appliedModules != null
                                            && !appliedModules.isEmpty())
                                    {
                                        // Singular and plural messages; the plural form lists the
                                        // module names joined with ", ".
                                        if (appliedModules.size() == 1)
                                        {
                                            ApplyTechpacksTask.this
                                                    .log(
                                                            logger
                                                                    .localise(
                                                                            MessageCodes.SINGLE_MODULE_APPLIED,
                                                                            new String[] { (String) appliedModules
                                                                                    .get(0) }),
                                                            Project.MSG_WARN);
                                            logger
                                                    .warn(
                                                            MessageCodes.SINGLE_MODULE_APPLIED,
                                                            new String[] { (String) appliedModules
                                                                    .get(0) });
                                        }
                                        else
                                        {
                                            ApplyTechpacksTask.this
                                                    .log(
                                                            logger
                                                                    .localise(
                                                                            MessageCodes.MULTIPLE_MODULES_APPLIED,
                                                                            new String[] { collectionToString(appliedModules) }),
                                                            Project.MSG_WARN);
                                            logger
                                                    .warn(
                                                            MessageCodes.MULTIPLE_MODULES_APPLIED,
                                                            new String[] { collectionToString(appliedModules) });
                                        }
                                    }
                                    else
                                    {
                                        ApplyTechpacksTask.this
                                                .log(
                                                        logger
                                                                .localise(
                                                                        MessageCodes.NO_MODULES_APPLIED,
                                                                        null),
                                                        Project.MSG_WARN);
                                        logger.warn(
                                                MessageCodes.NO_MODULES_APPLIED,
                                                new String[] {});
                                    }
                                }
                                catch (Exception e)
                                {
                                    logger
                                            .error(
                                                    MessageCodes.CLEANUP_FAILED_ON_TERM,
                                                    new String[] { e.toString() });
                                }
                                logger
                                        .debug4("ApplyTechpacksTask shutdown hook complete.");
                            }
                        });
        AuditLogData ald = null;
        // Stays -1 until read from the audit service after the module commits.
        long tableCount = -1;
        long columnCount = -1;
        // The mode is read through the DML connection and set on EntityTableData before the
        // services that build table definitions are created.
        ncMode = EntityHierarchyTypeDAO.getHierarchyMode(dmlConnection);
        EntityTableData.initMode(ncMode);
        DBServiceManager dbServiceManager = null;
        ArchiveService archiveService = null;
        // Starts as "SYSTEM" so error messages have a name when a failure comes before the first
        // module is taken from the list.
        String name = "SYSTEM";

        logger.debug1("Using Field Ids for Columns Names = "
                + useFieldIdsForColumns);

        if (this.isCustomisedTP)
        {
            logger.debug1("This tech Pack has been customised.");
        }

        try
        {
        	  if (!getCheckOnly())
              {
                  log(logger.localise(28, new String[] {}),
                          Project.MSG_INFO);
              }
            // The DBServiceManager shares the DDL and DML connections, and ServiceManager receives
            // it before XMLFileProcessor is built from the service manager.
            TableManager relationManager = new TableManager(allowTableExtensions,useFieldIdsForColumns);
            serviceMgr = new ServiceManager(dmlConnection, relationManager, getVMMConfDir(), useFieldIdsForColumns);
            serviceMgr.setCreateSummaryTables(createSummaryTables);
            dbServiceManager = new DBServiceManager(ddlConnection, dmlConnection, useFieldIdsForColumns);
            serviceMgr.setDBServiceManager(dbServiceManager);
            XMLFileProcessor xmlFileProcessor = new XMLFileProcessor(serviceMgr, summaryTypes, ncMode, createSummaryTables);
            archiveService = serviceMgr.getArchiveService();

            // Without NC mode, the system module is installed only when SystemModule reports it
            // missing. It is committed on its own before any tech pack, so it stays even if a
            // later module is rolled back.
            if (!ncMode)
            {
                logger
                        .debug1("NCMode is false and I am installing the system values");
                SystemModule systemModule = new SystemModule(dmlConnection);
                if (!systemModule.isSystemInstalled())
                {
                    systemModule.applyModule(xmlFileProcessor.getMainParser(),
                            xmlFileProcessor.getNeParser());
                    relationManager.process(dbServiceManager, dmlConnection,
                            xmlFileProcessor.getMainParser().getTPModuleInfo(),
                            null);
                    dmlConnection.commit();
                    systemModule.updateInstanceTables();
                }
            }
            else
            {
                logger.debug1("NCMode is true");
                // In NC mode, a technology named Generic with short name R is created through the
                // service the manager returns, on each call of this method.
                DescriminatorServiceImpl descriminatorService = (DescriminatorServiceImpl) serviceMgr
                        .getService(100);
                DescriminatorData tech = new DescriminatorData();
                tech.setName("Generic");
                tech.setShortName("R");
                tech.setDescription("Generic Technology");
                descriminatorService.createTechnologies(new DescriminatorData[] { tech });
            }

            // Steps for each module: tablespace check, names from main.xml, tablespace mapping,
            // metalayer processing, relations, archive details, loadmaps, report templates,
            // commit, audit.
            for (Iterator iter = modules.iterator(); iter.hasNext();)
            {
            	Set customizedEntitiesCollector = null;
                name = (String) iter.next();
                log(logger.localise(1,
                        new String[] { name }), Project.MSG_VERBOSE);
                long start = System.currentTimeMillis();

                logger.debug1("processModules() Processing tech pack module "
                        + name);
                logger.debug1("started @  " + (new Date(start)).toString());

                // Runs before anything is built for the module, so a full tablespace stops the run
                // without leaving partial objects for it.
                this.checkTablespaceSizes(dmlConnection, name);

                File metaLayerDir = getMetaLayerDir(name);
                // Must come before the tablespace prompt and the audit entries below, which report
                // the name and release read here.
                this.setCurrentTechpackNameAndReleaseFromMetaLayer(metaLayerDir);
                
                // this may prompt person for installation
        		// tablespace properties
        		// if error will throw a ModuleInstallException
        		String tblspcPropsFilename = "tablespace_"
        				+ getModuleNameVersion(name) + ".properties";
            	// The module line "abc 2.0" gives tablespace_abc_2.0.properties in either layout,
            	// and "abc" gives tablespace_abc_1.0.properties in the new layout.
            	File tablespacePropertiesFile = checkPromptTPModuleTablespaceProperties(tblspcPropsFilename);
            	// A null file, returned when defaults are used or in check-only mode, is passed to
            	// the loader as is.
            	TableMapper tableMapper = TableMapperLoader.load(tablespacePropertiesFile);

                if(this.isCustomisedTP)
                {
                	// A LinkedHashSet keeps the order in which entities were collected and drops
                	// repeats, and that order is the one shown in the audit message.
                	customizedEntitiesCollector = new LinkedHashSet();
                }

                logger.debug1("processModules() creating tech pack database objects " + name);
                if (this.isCustomisedTP)
                {

                    ald = new AuditLogData(
                            this.getCurrentTechPack(),
                            this.getCurrentTechPackRelease(),
                            start,
                            logger
                                    .localise(
                                            MessageCodes.CUSTOMIZATION_TECHPACK_STARTED,
                                            new String[] { this
                                                    .getCurrentTechPack() }));

                }
                else
                {
                    ald = new AuditLogData(getCurrentTechPack(),
                            getCurrentTechPackRelease(), start, logger
                                    .localise(
                                            MessageCodes.INSTALL_TECHPACK_STARTED,
                                            new String[] { this
                                                    .getCurrentTechPack() }));
                }

                // In upgrade mode the start entry is written before upgrading, except in
                // check-only mode. A check-only upgrade returns after the first module, and the
                // finally block then rolls back and closes the connections.
                if (upgradeMode)
                {
                    if (!this.getCheckOnly())
                    {
                        this.insertAuditLog(alsImpl, ald);
                    }
                    xmlFileProcessor = upgrade(xmlFileProcessor,
                            customizedEntitiesCollector, dmlConnection,
                            tableMapper, metaLayerDir, name);

                    if (this.getCheckOnly())
                    {
                        return;
                    }

                }
                else
                {
                    xmlFileProcessor.processModule(name, metaLayerDir,
                            this.isCustomisedTP, customizedEntitiesCollector, tableMapper);
                }

                dbServiceManager.debug(debugDir, name);
                // Receives the module info the processor has just parsed and the tablespace
                // mapping chosen above.
                relationManager.process(dbServiceManager, dmlConnection,
                        xmlFileProcessor.getMainParser().getTPModuleInfo(),
                        tableMapper);

                // Report messages are logged and then cleared, so the next module does not log
                // them again.
                String dbServiceReportMessages[] = dbServiceManager
                        .getReportMessages();
                if (dbServiceReportMessages != null)
                {
                    for (int i = 0; i < dbServiceReportMessages.length; i++)
                    {
                        log(dbServiceReportMessages[i]);
                    }
                    dbServiceManager.clearReportMessages();
                }

                archiveService.updateArchiveDetails(xmlFileProcessor
                        .getMainParser().getTPModuleInfo());
                logger.debug1("processModules() applying loadmaps " + name);
                // Loadmaps are applied only in the new layout; report templates below are imported
                // in both layouts.
                if (!oldLayout)
                {
                    applyModuleLoadmaps(name);
                }
                logger.debug1("processModules() loadmaps applied " + name);
                logger.debug1("processModules() applying report templates "
                        + name);
                applyModuleReportTemplates(name);
                logger.debug1("processModules() report templates applied "
                        + name);

                long finish = System.currentTimeMillis();
                String timing = getElapsedTime(start, finish);

                // The commit comes after the external tools have run, so loadmaps and templates
                // they applied remain in place even if this commit fails and the module's DML is
                // rolled back.
                dmlConnection.commit();
                appliedModules.add(name);

                // Counts are read after the commit, since the audit connection sees only committed
                // rows; they cover the tables and columns of this module id as now defined.
                tableCount = alsImpl.getTechPackTableCount(xmlFileProcessor
                        .getMainParser().getTPModuleInfo().getID());
                columnCount = alsImpl.getTechPackColumnCount(xmlFileProcessor
                        .getMainParser().getTPModuleInfo().getID());
                logger
                        .debug1("techPackName variable contains : "
                                + this.getCurrentTechPack());
                logger
                        .debug1("techPackRelease variable contains : "
                                + this.getCurrentTechPackRelease());
                logger.debug1("tableCount variable contains : " + tableCount);
                logger.debug1("columnCount variable contains " + columnCount);

                // Raw milliseconds for the log; the audit summary uses whole seconds instead.
                long elapsedTime = finish - start;
                logger.debug1("DEBUG: elapsedTime for Install = " + elapsedTime);
                log("elapsedTime for Install = " + elapsedTime);

                log(logger
                        .localise(3,
                                new String[] {}), Project.MSG_VERBOSE);

                // For customised packs, one audit entry lists the customised entities joined with
                // ", " or says that none were customised, before the summary entry is written.
                if (this.isCustomisedTP)
                {
                    if ((customizedEntitiesCollector != null) && !customizedEntitiesCollector.isEmpty())
                    {


						this.insertAuditLog(
								alsImpl,
								new AuditLogData(
										this.getCurrentTechPack(),
										this.getCurrentTechPackRelease(),
										System.currentTimeMillis(),
										logger
												.localise(
														MessageCodes.TECHPACK_ENTITIES_CUSTOMIZED,
														new String[] { ApplyTechpacksTask
																.collectionToString(
																		customizedEntitiesCollector)})));

                    }
                    else
                    {
                        this.insertAuditLog(alsImpl, new AuditLogData(this
                                .getCurrentTechPack(), this
                                .getCurrentTechPackRelease(), System
                                .currentTimeMillis(),
                                logger.localise(
                                        MessageCodes.TECHPACK_ENTITIES_CUSTOMIZED_NONE,
                                        new String[] {})));
                    }

                    // The duration is truncated to whole seconds, e.g. 95400 ms becomes "95".
                    ald = new AuditLogData(getCurrentTechPack(),
                            getCurrentTechPackRelease(), System
                                    .currentTimeMillis(), logger
                                    .localise(
                                            MessageCodes.CUSTOMIZATION_TECHPACK_INFO,
                                            new String[] {
                                                    this
                                                            .getCurrentTechPack(),
                                                    new Long(tableCount)
                                                            .toString(),
                                                    new Long(columnCount)
                                                            .toString(),
                                                    new Long(
                                                            (finish - start) / 1000)
                                                            .toString() }));

                }
                else
                {
                    ald = new AuditLogData(getCurrentTechPack(),
                            getCurrentTechPackRelease(), System
                                    .currentTimeMillis(), logger
                                    .localise(
                                            MessageCodes.INSTALL_TECHPACK_INFO,
                                            new String[] {
                                                    this
                                                            .getCurrentTechPack(),
                                                    new Long(tableCount)
                                                            .toString(),
                                                    new Long(columnCount)
                                                            .toString(),
                                                    new Long(
                                                            (finish - start) / 1000)
                                                            .toString() }));
                }

                this.insertAuditLog(alsImpl, ald);
                
                log(logger.localise(2,
                		new String[] { name, timing }));
                
                // Clearing the fields marks the module as finished, which the shutdown hook and
                // the failure audit entries rely on.
                setCurrentTechPack(null);
                setCurrentTechPackRelease(null);
                setCurrentTechPackVersion(null);
            }// loop modules list

            // Set before the dictionary steps and postInstall, so a failure after this point still
            // leaves the hook reporting all modules as applied.
            this.allModulesCompleted = true;

            // Failures in the two dictionary steps are only warned about inside those methods.
            this.enableDictionaryTask();

            this.runDictionaryTask();

            this.postInstall();

        }
        catch (ModuleInstallException ex)
        {
            // Rolls back the current module's uncommitted DML. The audit entry uses the tech pack
            // name carried by the exception when present, since the failure can come before
            // main.xml was read.
            WmSqlUtil.rollback(dmlConnection);
            String localizedMessage = logger.localise(
                    MessageCodes.INSTALL_FAILED,
                    new String[] { ex.getMessage() });
            log(localizedMessage, Project.MSG_ERR);

            String techPackName = null;

            if (ex.getTechpackName() != null)
            {
                techPackName = ex.getTechpackName();
            }
            else
            {
                techPackName = this.getCurrentTechPack();
            }

            ald = new AuditLogData(
                    techPackName,
                    this.getCurrentTechPackRelease(),
                    System.currentTimeMillis(),
                    logger
                            .localise(
                                    MessageCodes.INSTALL_TECHPACK_MODULEINSTALL_EXCEPTION,
                                    new String[] { techPackName,
                                            ex.getMessage() }));

            this.insertAuditLog(alsImpl, ald);

            throw new BuildException(localizedMessage, ex);
        }
        catch (ProcessingException ex)
        {
            // The build failure names the module list entry, while the audit entry names the tech
            // pack read from main.xml.
            WmSqlUtil.rollback(dmlConnection);
            String errorMessage = "Unable to process module with name=" + name
                    + ". Reason: " + ex.getMessage();
            logger.debug4(errorMessage, ex);
            logger.error(ex);
            log(logger.localise(MessageCodes.INSTALL_FAILED,
                    new String[] { ex.getMessage() }), Project.MSG_ERR);

            ald = new AuditLogData(getCurrentTechPack(),
                    getCurrentTechPackRelease(), System.currentTimeMillis(),
                    logger.localise(
                            MessageCodes.INSTALL_TECHPACK_PROCESSINGMODULE_EXCEPTION,
                            new String[] { this.getCurrentTechPack(),
                                    ex.getMessage() }));

            this.insertAuditLog(alsImpl, ald);

            throw new BuildException(logger.localise(
                    MessageCodes.COULD_NOT_INSTALL, new String[] { name }), ex);
        }
        catch (Exception ex)
        {
            // Covers other failures, including the BuildException that checkTablespaceSizes throws
            // for SQL errors; for GomletUpgradeException its message is appended to the build
            // failure text.
            WmSqlUtil.rollback(dmlConnection);
            String errorMessage = "Error while processing module " + name
                    + ". Reason: " + ex.getMessage();
            logger.debug4(errorMessage, ex);
            logger.error(ex);
            log(logger.localise(
                    MessageCodes.INSTALL_FAILED,
                    new String[] { ex.getMessage() }), Project.MSG_ERR);

            ald = new AuditLogData(getCurrentTechPack(),
                    getCurrentTechPackRelease(), System
                            .currentTimeMillis(), logger.localise(
                            MessageCodes.INSTALL_TECHPACK_EXCEPTION,
                            new String[] { this.getCurrentTechPack(),
                                    ex.getMessage() }));

            this.insertAuditLog(alsImpl, ald);

            String mess = logger.localise(MessageCodes.COULD_NOT_INSTALL,
                    new String[] { name });
            if (ex instanceof GomletUpgradeException)
            {
                mess += ex.getMessage();
            }

            throw new BuildException(mess, ex);
        }
        finally
        {
            // Rolls back any uncommitted work and closes the connections; the DDL and undo output
            // is written even when a module failed.
            WmSqlUtil.rollbackAndClose(dmlConnection);

            WmSqlUtil.closeConnection(ddlConnection);
            WmSqlUtil.closeConnection(auditLogConnection);

            if (dbServiceManager != null)
            {
                dbServiceManager.outputDDL();
                dbServiceManager.outputUndo();
            }
        }
    }

	/**
	 * Checks to see if people want to use tablespace properties files, and if so, that they exist.   
	 * If requested to be used yet they don't exist prompts the user to use the defaults or not.
	 * 
	 * @param tblspcPropsFilename - should be in format 'tablespace_techpack_version.properties'
	 * @return - the tablespace properties file to use, or null when the default settings are used;
	 * throws an exception if the user declines the defaults.
	 */
	private File checkPromptTPModuleTablespaceProperties(String tblspcPropsFilename) throws ModuleInstallException, IOException {
		
		// Check-only runs and runs set to use default tablespaces return null without prompting.
		if(this.getCheckOnly())//no need to prompt in this case
			return null;

		log("");

		if(this.useDefaultTablespaces){
            log(logger.localise(MessageCodes.USING_DEFAULT_TABLESPACE_SETTINGS,new String[] { getCurrentTechPack() }));
            logger.warn(MessageCodes.USING_DEFAULT_TABLESPACE_SETTINGS,new String[] { getCurrentTechPack() });
			return null;
		}
		
		File tblspcPropsFile = new File(getVMMConfDir(), tblspcPropsFilename);
		// A path that exists but is a directory or unreadable gets the "not readable" message;
		// only a readable regular file is returned.
		if (!tblspcPropsFile.exists() || !tblspcPropsFile.isFile() || !tblspcPropsFile.canRead()) {
			
			String warning = logger.localise(MessageCodes.WARNING, null);
			String warnMsg = null; 
			if(!tblspcPropsFile.exists()){
				warnMsg = logger.localise(MessageCodes.TABLESPACE_PROPS_DOES_NOT_EXIST,new String[] { tblspcPropsFile.getAbsolutePath() });
			}else{
				warnMsg = logger.localise(MessageCodes.TABLESPACE_PROPS_IS_NOT_READABLE,new String[] { tblspcPropsFile.getAbsolutePath() });
			}
			
    		log(warning+": "+warnMsg+"!");
    		log(logger.localise(MessageCodes.PROMPT_CONTINUE_WITH_DEFAULT_TABLESPACE_SETTINGS, null));

    		char response = 0;
    		
    		// Reads single characters until one of y, Y, n or N arrives. Anything else, including
    		// line breaks, is skipped. The end of input counts as n.
    		do {
   				int read = System.in.read();
   				response = read == -1 ? 'n' : (char) read;
    		} while ((response != 'y') && (response != 'Y') && (response != 'n') && (response != 'N'));

    		// Declining throws ModuleInstallException, which processModules catches first, rolling
    		// back and writing an audit entry.
    		if((response == 'n') || (response == 'N')){
    			throw new ModuleInstallException(warnMsg, this.getCurrentTechPack());
    		}else{ //default
	            log(logger.localise(MessageCodes.USING_DEFAULT_TABLESPACE_SETTINGS,new String[] { getCurrentTechPack() }));
	            log("");
	            logger.warn(MessageCodes.USING_DEFAULT_TABLESPACE_SETTINGS,new String[] { getCurrentTechPack() });    			
    		}
    		
    		return null;
		} else {
            log(logger.localise(MessageCodes.USING_CUSTOM_TABLESPACE_SETTINGS, new String[] { tblspcPropsFile.getAbsolutePath(), getCurrentTechPack() }));
            log("");
            logger.warn(MessageCodes.USING_CUSTOM_TABLESPACE_SETTINGS, new String[] { tblspcPropsFile.getAbsolutePath(), getCurrentTechPack() });
			return tblspcPropsFile;
		}
	}
    private File getModuleDir(String module) throws ModuleInstallException
    {
        // In the new layout, "abc 2.0" resolves to tpRoot/abc/2.0, a one-token line such as "abc"
        // resolves to tpRoot/abc/1.0, and tokens after the second are ignored. In the old layout
        // the whole line names a directory under tpRoot. A missing directory throws
        // ModuleInstallException.
        File versionDir = new File(tpRoot, module);
        if (!oldLayout)
        {
            FastTokenizer tokenizer = new FastTokenizer(" ");
            ArrayList tokens = tokenizer.parse(module);
            String name = (String) tokens.get(0);
            String version = "1.0";
            if (tokens.size() > 1)
            {
                version = (String) tokens.get(1);
            }
            File moduleDir = new File(tpRoot, name);
            versionDir = new File(moduleDir, version);
        }

        if (versionDir.exists() && versionDir.isDirectory())
        {
            return versionDir;
        } else
        {
            throw new ModuleInstallException("Could not find directory "
                    + versionDir + " for module " + module);
        }

    }
    private String getModuleNameVersion(String module) 
    {
        // Builds the name_version part of the tablespace file name. In the new layout "abc 2.0 x"
        // gives "abc_2.0" and "abc" gives "abc_1.0", matching getModuleDir; the old layout
        // replaces every space, so "abc 2.0 x" gives "abc_2.0_x".
        if (!oldLayout)
        {
            FastTokenizer tokenizer = new FastTokenizer(" ");
            ArrayList tokens = tokenizer.parse(module);
            String name = (String) tokens.get(0);
            String version = "1.0";
            if (tokens.size() > 1)
            {
                version = (String) tokens.get(1);
            }
            return (name + "_" + version);
        } else
        {
            return module.replace(' ', '_');
        }

    }

    private File getMetaLayerDir(String module) throws ModuleInstallException
    {
        // In the old layout the module directory itself is the metalayer; otherwise the metalayer
        // is its subdirectory. Both must exist as directories or ModuleInstallException is thrown.
        File tpDir = getModuleDir(module);
        File metalayerDir = tpDir;
        if (!oldLayout)
        {
            metalayerDir = new File(tpDir, METALAYER);
        }

        if (metalayerDir.exists() && metalayerDir.isDirectory())
        {
            return metalayerDir;
        } else
        {
            throw new ModuleInstallException(
                    "Could not find metalayer directory " + metalayerDir
                            + " for module " + module);
        }
    }

    private void applyModuleLoadmaps(String techpack)
            throws ModuleInstallException
    {
        // A module without a loadmaps directory is skipped. Each subdirectory is one loadmap: its
        // datasource files are loaded before its relations files, and then its loader is
        // initialised. Failures in either step are warned about and processing goes on with the
        // next subdirectory, so they do not fail the install. File.list gives no defined order for
        // the subdirectories.
        File loadMapDir = new File(getModuleDir(techpack), LOADMAPS);
        if (!loadMapDir.isDirectory())
        {
            return;
        }

        String[] files = loadMapDir.list();

        File dir = null;
        // False for the first subdirectory and true after the first applyLoader call that returns
        // without an exception.
        boolean configureSapLoader = false;
        for (int i = 0; i < files.length; i++)
        {
            dir = new File(loadMapDir, files[i]);
            if (dir.isDirectory())
            {
                logger.debug1("Processing loadmap " + files[i]);
                try
                {
                    applyLoadmapFiles(dir, "datasource*.xml");
                    applyLoadmapFiles(dir, "relations*.xml");
                }
                catch (ApplyLoadmapException ex)
                {
                    log(
                            logger
                                    .localise(
                                            34,
                                            new String[] { files[i] }),
                            Project.MSG_WARN);
                }

                try
                {
                    applyLoader(dir, techpack, configureSapLoader);
                    configureSapLoader = true;
                }
                catch (ApplyLoaderException ex)
                {
                    log(
                            logger
                                    .localise(
                                            35,
                                            new String[] { files[i] }),
                            Project.MSG_WARN);
                }
            }
        }
    }

    private void applyLoadmapFiles(File dir, String filter)
            throws ApplyLoadmapException
    {

        // An Ant pattern without a directory part, so only files directly in dir match, e.g.
        // datasource_x.xml but not sub/datasource_x.xml. Files are applied in the scanner's order,
        // and the first failure stops the rest of this pattern.
        FileSet fileSet = new FileSet();
        fileSet.setDir(dir);
        fileSet.setIncludes(filter);

        DirectoryScanner scanner = fileSet.getDirectoryScanner(getProject());
        String[] xmlFiles = scanner.getIncludedFiles();
        for (int i = 0; i < xmlFiles.length; i++)
        {
            applyLoadmapFile(new File(dir, xmlFiles[i]));
        }
    }

    private void applyLoadmapFile(File file) throws ApplyLoadmapException
    {
        ExecTask exec = new ExecTask();
        exec.setProject(getProject());
        exec.setOwningTarget(getOwningTarget());
        // Ant properties cannot be set twice, so each file has its own.
        String outputProperty = "lcm_admin.output." + file.getPath();
        exec.setExecutable(lcmAdmin);
        exec.setOutputproperty(outputProperty);
        exec.setErrorProperty(outputProperty);
        Commandline.Argument arg = exec.createArg();
        arg.setValue("-load");
        arg = exec.createArg();
        arg.setFile(file);
        exec.execute();
        String output = getProject().getProperty(outputProperty);
        log(output, Project.MSG_VERBOSE);
        String error = getProject().getProperty(outputProperty);
        if (error != null
                && error.length() > 0
                && (error.indexOf("[FATAL]") != -1 || error
                        .indexOf("[ERROR]") != -1))
        {
            log(logger.localise(39,
                    new String[] { error }), Project.MSG_ERR);
            throw new ApplyLoadmapException(
                    "Failed to apply loadmaps for module: " + file);
        }
    }

    private class ApplyLoadmapException extends Exception
    {
        private static final long serialVersionUID = 1538840303412529345L;

        ApplyLoadmapException(String message, Exception ex)
        {
            super(message, ex);
        }

        ApplyLoadmapException(String message)
        {
            super(message);
        }
    }

    private class ApplyLoaderException extends Exception
    {
        private static final long serialVersionUID = 238840303412529345L;

        ApplyLoaderException(String message, Exception ex)
        {
            super(message, ex);
        }

        ApplyLoaderException(String message)
        {
            super(message);
        }
    }

    private class ApplyReportTemplateException extends Exception
    {
        ApplyReportTemplateException(String message, Exception ex)
        {
            super(message, ex);
        }

        ApplyReportTemplateException(String message)
        {
            super(message);
        }
    }

    /**
     * Key for the loader data sources already initialised. Two keys are equal when both name and
     * version match, and hashCode adds the two string hashes, so equal keys hash alike.
     */
    private final class DataSourceHash
    {
        private final String name;
        private final String version;

        public DataSourceHash(String dsName, String dsVersion)
        {
            this.name = dsName;
            this.version = dsVersion;
        }

        public boolean equals(Object obj)
        {
            DataSourceHash dsh = (DataSourceHash) obj;
            boolean isEqual = false;

            if (this.name.equals(dsh.name) && this.version.equals(dsh.version))
            {
                isEqual = true;
            }
            return isEqual;
        }

        public int hashCode()
        {
            int nameHash = this.name.hashCode();
            int versionHash = this.version.hashCode();

            return nameHash + versionHash;
        }

        public String getDataSourceName()
        {
            return this.name;
        }

        public String getDataSourceVersion()
        {
            return this.version;
        }
    }

    /**
     * Static, so it lasts as long as the class: a name and version pair initialised once is
     * skipped for later modules and later task runs in the same JVM.
     */
    private static HashSet dataSources = new HashSet();

    private void applyLoader(File loaderDir, String loader,
            boolean hasCreatedSapLoader) throws ApplyLoaderException
    {
        // Needs exactly one datasource_*.xml in the loadmap directory; none or several throws
        // ApplyLoaderException. The DataSource element under the root must carry non-empty Name
        // and Version attributes. The pair is recorded before the loader tool runs, so a pair
        // whose initialisation fails is also skipped later in the same JVM.
        try
        {
            FilenameFilter filter = new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    if (name.startsWith("datasource_") && name.endsWith(".xml"))
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            };

            String[] files = loaderDir.list(filter);
            if (files.length != 1)
            {
                String error = new String("Failed to find datasource file in "
                        + loaderDir.getAbsolutePath());
                logger.warn(40,
                        new String[] { error });
                throw new ApplyLoaderException(error);
            }

            String datasourceFile = files[0];
            SAXBuilder builder = new SAXBuilder();
            // The reader is closed in the finally block even when parsing throws.
            FileReader reader = new FileReader(new File(loaderDir,
                    datasourceFile));
            builder.setEntityResolver(new NoOpEntityResolver());
            Document datasourceDoc;
            try
            {
                datasourceDoc = builder.build(reader);
            }
            finally
            {
                reader.close();
            }
            Element root = datasourceDoc.getRootElement();
            Element datasourceElmt = root.getChild("DataSource");

            String datasourceName = datasourceElmt.getAttributeValue("Name");
            String datasourceVersion = datasourceElmt
                    .getAttributeValue("Version");
            if (datasourceName == null || datasourceName.length() == 0)
            {
                String error = new String(
                        "Failed to read data source name for loader " + loader);
                logger.warn(40,
                        new String[] { error });
                throw new ApplyLoaderException(error);
            }
            if (datasourceVersion == null || datasourceVersion.length() == 0)
            {
                String error = new String(
                        "Failed to read data source version for loader "
                                + loader);
                logger.warn(40,
                        new String[] { error });
                throw new ApplyLoaderException(error);
            }

            DataSourceHash dsh = new DataSourceHash(datasourceName,
                    datasourceVersion);
            // add returns false for a pair that is already present, which ends this loader without
            // running the tool.
            if (!dataSources.add(dsh))
            {
                logger
                        .debug1("INFO: A sap loader has already been created for a DataSource with name : "
                                + datasourceName
                                + " & version:"
                                + datasourceVersion + " so will not create one now.");
                return;
            }

            getWMCROOT().getAbsolutePath();
            getLoaderConfiguration(datasourceName);
            String loaderStripped = null;

            // Removes underscores, spaces and every non-word character, then lowercases. Name "My
            // Data_Source-1" becomes "mydatasource1"; version "2.0" becomes "20", since the dot is
            // a non-word character removed before the dot replacement. The instance name is
            // therefore "mydatasource1_20".
            String dsNameStripped = datasourceName.replaceAll("_", "")
                    .replaceAll(" ", "").replaceAll("\\W", "").toLowerCase();
            String dsVersionStripped = datasourceVersion.replaceAll("_", "")
                    .replaceAll(" ", "").replaceAll("\\W", "").toLowerCase()
                    .replace('.', '_');
            loaderStripped = dsNameStripped + "_" + dsVersionStripped;

            if (logger.isDebug1On())
                logger.debug1("Loader Sap name will be " + loaderStripped);

            // Runs loaderAdmin -init -instance <instance> -dsname <name> -dsversion <version>,
            // with output and error captured in separate properties.
            ExecTask exec = new ExecTask();
            exec.setProject(getProject());
            exec.setOwningTarget(getOwningTarget());
            // Ant properties cannot be set twice, so each loader has its own.
            String outputProperty = "loader_admin.output." + loaderStripped;
            String errorProperty = "loader_admin.error." + loaderStripped;
            exec.setExecutable(loaderAdmin);
            exec.setOutputproperty(outputProperty);
            exec.setErrorProperty(errorProperty);

            Commandline.Argument arg = exec.createArg();
            arg.setValue("-init");
            arg = exec.createArg();
            arg.setValue("-instance");
            arg = exec.createArg();
            arg.setValue(loaderStripped);
            arg = exec.createArg();
            arg.setValue("-dsname");
            arg = exec.createArg();
            arg.setValue(datasourceName);

            arg = exec.createArg();
            arg.setValue("-dsversion");
            arg = exec.createArg();
            arg.setValue(datasourceVersion);

            exec.execute();

            String output = getProject().getProperty(outputProperty);
            log(output, Project.MSG_VERBOSE);

            // Error output is logged, but only text containing "Operation Failed" makes the loader
            // fail.
            String error = getProject().getProperty(errorProperty);
            if (error != null && error.length() > 0)
            {
                log(error);
                if (error.indexOf("Operation Failed") != -1)
                {
                    logger.localise(
                            39,
                            new String[] { error });
                    throw new ApplyLoaderException(
                            "Failed to initialise: " + loaderStripped);
                }
            }
        }
        catch (IOException ioe)
        {
            // I/O and XML parse errors become ApplyLoaderException, which applyModuleLoadmaps
            // turns into a warning.
            String error = new String("Could not apply loader for module "
                    + loader + ": " + ioe.getMessage());
            logger.warn(40,
                    new String[] { error });
            throw new ApplyLoaderException(
                    "Could not apply loader for module " + loader, ioe);
        }
        catch (JDOMException e)
        {
            String error = new String("Could not apply loader for module "
                    + loader + ": " + e.getMessage());
            logger.warn(40,
                    new String[] { error });
            throw new ApplyLoaderException(
                    "Could not apply loader for module " + loader, e);
        }
    }

    private LoaderConfiguration getLoaderConfiguration(String datasource)
            throws ApplyLoaderException
    {
        // Looks up the configuration for the data source name on a connection from getConnection;
        // an SQLException becomes ApplyLoaderException, so the loader step is abandoned.
        LoaderConfiguration loaderConfiguration = null;
        try
        {
            Connection conn = this.getConnection();
            loaderConfiguration = LoaderConfigurationDAO.getLoaderConfiguration(
                    conn, datasource);

            return loaderConfiguration;
        }
        catch (SQLException e)
        {
            logger.debug1("Could not retrieve ruleset_id for datasource "
                    + datasource + " : " + e.getMessage());
            throw new ApplyLoaderException(
                    "Could not retrieve ruleset_id for datasource "
                            + datasource, e);
        }
    }

    private int getSeqBase(File sapDir)
    {
        // Counts the processes-*.properties files in sapDir and subtracts one: three files give 2,
        // and none gives -1.
        FilenameFilter filter = new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                if (name.startsWith("processes-") && name.endsWith(".properties"))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        };

        String[] files = sapDir.list(filter);

        return files.length - 1;
    }

    private String getSapEntry(File sapDir, String loader)
    {

        // Builds the process properties for one loader. The start sequence is getSeqBase times 100
        // plus 1, so three processes files give 201 and none gives -99. The group is processGroup
        // when set, otherwise "load" followed by the loader name. The Java escapes put a literal
        // backslash before @{WMCROOT} and ${WMCHOST} in the text.
        StringBuffer buf = new StringBuffer();
        int seqBase = (getSeqBase(sapDir) * 100) + 1;
        String key = "com.comnitel.process.load" + loader;
        buf.append(key).append(".exec=\\@{WMCROOT}/bin/run_loader\n");
        buf.append(key).append(".params=").append(loader).append("\n");
        buf.append(key).append(".group=");
        if (processGroup == null)
        {
            buf.append("load").append(loader).append("\n");
        }
        else
        {
            buf.append(processGroup).append("\n");
        }
        buf.append(key).append(".host=\\${WMCHOST}\n");
        buf.append(key).append(".start.pmgtprovider=false\n");
        buf.append(key).append(".start.sequence=").append(seqBase).append("\n");
        buf.append(key).append(".start.timeout=30000\n");
        return buf.toString();
    }

    private String formatProperties(Properties props)
    {
        // Writes values one per line rather than as key=value pairs. With a non-empty
        // datasource_version the name, version and dir_path values are written; otherwise three
        // fixed lines with empty values are written. The time zone, error action, log name,
        // rehoming log name and rehoming config follow, and a missing property is written as the
        // text "null", so eight lines come out.
        StringBuffer buf = new StringBuffer();

        String dataSourceName = props.getProperty("datasource_name");
        String dataSourceVersion = props.getProperty("datasource_version");
        String dirPath = props.getProperty("dir_path");
        String timezone = props.getProperty("time_zone");
        String errorActionType = props.getProperty("error_action_type");
        String logName = props.getProperty("log_name");
        // rehoming
        String rehomingLogName = props.getProperty("rehoming_log_name");
        String rehomingConfig = props.getProperty("rehoming_config");

        if (dataSourceVersion != null && dataSourceVersion.length() > 0)
        {

            buf.append(dataSourceName + "\n");
            buf.append(dataSourceVersion + "\n");
            buf.append(dirPath + "\n");
        }
        else
        {
            buf.append("com.valvalia.datasource.name=\n");
            buf.append("com.valvalia.datasource.version=\n");
            buf.append("com.valvalia.dirPath=\n");
        }
        buf.append(timezone + "\n");
        buf.append(errorActionType + "\n");
        buf.append(logName + "\n");
        // rehoming additions
        buf.append(rehomingLogName +"\n");
        buf.append(rehomingConfig+"\n");

        return buf.toString();

    }

    private String getElapsedTime(long start, long finish)
    {
        // Converts upward through the units, rounding up, and stops at the first unit where the
        // value is under twice the next unit. 1500 ms gives "under 1500 milliseconds"; 95400 ms
        // rounds up to 96 seconds, which is under 120, giving "under 96 seconds". From 14 days on,
        // the loop ends and the fixed text is returned, so "weeks" is not printed.
        long diff = finish - start;
        Object units[][] = { { "milliseconds", new Integer(1), }, // milliseconds
                { "seconds", new Integer(1000), }, // seconds
                { "minutes", new Integer(60), }, // minutes
                { "hours", new Integer(60), }, // hours
                { "days", new Integer(24), }, // days
                { "weeks", new Integer(7), }, // weeks
        };
        int i = 0;
        while (++i < units.length)
        {
            int unit = ((Integer) units[i][1]).intValue();
            if (diff < 2 * unit)
            {
                StringBuffer elapsed = new StringBuffer();
                elapsed.append("under ").append(diff).append(
                        " ").append(units[i - 1][0]);
                return elapsed.toString();
            }
            // convert to next units, rounding up
            diff = (diff + unit - 1) / unit;
        }
        return "over two weeks!";
    }

    private File getVMMConfDir()
    {
    	// Resolves WMCROOT/conf/vmm once and caches it; the directory is not checked for existence
    	// here.
    	if(vmmConfDir == null){
	        File confDir = new File(getWMCROOT(), "conf");
	        vmmConfDir = new File(confDir, "vmm");
    	}
        return vmmConfDir;
    }

    public static void main(String args[])
    {
        // Command-line run. The arguments are the configuration root, tpRoot, the module list file
        // and the lcmAdmin path, then optionally "-s" with summary letters followed by an
        // old-layout boolean, or just the boolean. For example, "-sDW true" selects daily and
        // weekly summaries and the old layout. The bootstrap helper executes on the project before
        // the task is configured with the database connection named "vtdb".
        ApplyTechpacksTask task = new ApplyTechpacksTask();

        Project project = new Project();
        project.setProperty("com.comnitel.config.root", args[0]);
        project.addTaskDefinition("wmcInit", BootstrapHelper.class);
        project.addTaskDefinition("db", task.getClass());
        Target target = new Target();
        target.setProject(project);
        target.setName("test");

        BootstrapHelper helper = new BootstrapHelper();
        helper.setProject(project);
        helper.setOwningTarget(target);
        helper.execute();

        task.setProject(project);
        task.setDbConnection("vtdb");
        task.setTPRoot(args[1]);
        task.setNewTechpacks(args[2]);
        task.setLcmAdmin(args[3]);
        task.setProcessGroup("loaders");
        if (args.length > 4)
        {
            String arg = args[4];
            if (arg.startsWith("-s"))
            {
                task.setSummarize(arg.substring(2));
                if (args.length > 5)
                {
                    task.setOldLayout(Boolean.valueOf(args[5]).booleanValue());
                }
            }
            else
            {
                task.setOldLayout(Boolean.valueOf(args[4]).booleanValue());
            }
        }
        task.execute();
    }

    private void verifyModules(List modules) throws LocalizedException,
            VMMException, ModuleInstallException
    {
        // Collects error messages instead of stopping at the first one, so the log lists every
        // failing file before one BuildException is thrown. Signature checks of metalayer XML and
        // the dependencies file can be switched off in VMMConfig; the loadmap, required-file and
        // report template checks run either way.
        logger.debug1("Entering verifyModules(List modules)");
        List errorList = new ArrayList();
        String errorMessage = null;
        Iterator iter = modules.iterator();
        while (iter.hasNext())
        {

            String name = (String) iter.next();

            File metaLayerDir = getMetaLayerDir(name);

            // Sets the current tech pack so that messages from verifyMatchingFilesPresent can name
            // it; the fields are cleared at the end of the iteration.
            this.setCurrentTechpackNameAndReleaseFromMetaLayer(metaLayerDir);

            logger.debug1("Verifying Signature files for Module " + name);
            List depFileList = this.getDepFileList(metaLayerDir);
            List xmlFileList = getXmlFileList(metaLayerDir);
            logger.debug1("Found " + xmlFileList.size() + " xml files \n");
            // Check the existence and validity of the signature files in each
            // directory
            if (!VMMConfig.getInstance().isTechpackSignatureDisabled())
            {

                Iterator xmlIter = xmlFileList.iterator();
                while (xmlIter.hasNext())
                {
                    String xmlFileName = (String) xmlIter.next();
                    File xmlFile = new File(metaLayerDir.getPath(), xmlFileName);
                    errorMessage = verifySignature(name, xmlFile);
                    if (errorMessage != null)
                    {
                        errorList.add(errorMessage);
                    }
                }

                // Only the first file matched by getDepFileList is verified; the name match
                // ignores case.
                if (depFileList != null && depFileList.size() == 0)
                {
                    if (logger.isDebug4On())
                        logger
                                .debug4("Techpack "
                                        + name
                                        + " has no 'dependencies' file defined... skipping signature verification...");
                }
                else
                {
                    String depFileName = (String) depFileList.get(0);
                    File depFile = new File(metaLayerDir.getPath(), depFileName);
                    errorMessage = verifySignature(name, depFile);
                    if (errorMessage != null)
                    {
                        errorList.add(errorMessage);
                    }
                }
            }

            File loadMapDir = new File(getModuleDir(name), LOADMAPS);
            if (loadMapDir.isDirectory())
            {

                // Each .xml file directly inside a loadmap subdirectory needs a valid signature.
                String[] files = loadMapDir.list();
                for (int i = 0; i < files.length; i++)
                {
                    File dir = new File(loadMapDir, files[i]);
                    if (dir.isDirectory())
                    {
                        List fileList = this.getXmlFileList(dir);
                        Iterator fileIter = fileList.iterator();
                        while (fileIter.hasNext())
                        {
                            String fileName = (String) fileIter.next();
                            errorMessage = verifySignature(name, new File(dir
                                    .getPath(), fileName));
                            if (errorMessage != null)
                            {
                                errorList.add(errorMessage);
                            }
                        }
                    }
                }

                // Since there are optional files in the loader configurations
                // let's make
                // sure all files we expect are present
                // This won't fix an issue if a file goes missing since its
                // corresponding signature file will
                // still exist (and be matched by the previous filter code), but
                // it will
                // at least ensure the file we read required info from at least
                // is present
                String[] loadmapFilters =
                { "datasource*.xml", "loaderconfiguration*.xml",
                        "relations*.xml" };
                // Each pattern yields at most one message, naming the first subdirectory that
                // lacks a match.
                for (int i = 0; i < loadmapFilters.length; i++)
                {
                    errorMessage = verifyMatchingFilesPresent(loadMapDir,
                            loadmapFilters[i]);
                    if (errorMessage != null)
                    {
                        errorList.add(errorMessage);
                    }
                }
            }

            // reports.9.2 is preferred when it exists, otherwise reports is used;
            // applyModuleReportTemplates makes the same choice, so the files verified are the ones
            // imported.
            File reportTemplateDir = new File(getModuleDir(name),
                    REPORT_TEMPLATE_DIR_9_2);

            if (!reportTemplateDir.exists()) {
            	reportTemplateDir = new File(getModuleDir(name),
            			REPORT_TEMPLATE_DIR);
            }

            if (reportTemplateDir.isDirectory())
            {
                List reportXmlFileList = getXmlFileList(reportTemplateDir);
                Iterator xmlIter = reportXmlFileList.iterator();
                while (xmlIter.hasNext())
                {
                    String xmlFileName = (String) xmlIter.next();
                    File xmlFile = new File(reportTemplateDir.getPath(),
                            xmlFileName);
                    errorMessage = verifySignature(name, xmlFile);
                    if (errorMessage != null)
                    {
                        errorList.add(errorMessage);
                    }
                }
            }

            setCurrentTechPack(null);
            setCurrentTechPackRelease(null);
            setCurrentTechPackVersion(null);

        }// loop module names

        if (errorList.size() > 0)
        {
            Iterator i = errorList.iterator();
            while (i.hasNext())
            {
                String error = (String) i.next();
                logger.debug3(error);
                log(error, Project.MSG_ERR);

            }
            throw new BuildException(
                    "Tech Pack Modules have failed verification");
        }
    }

    private String verifyMatchingFilesPresent(File loadMapDir, String filter)
    {

        // Returns a message for the first loadmap subdirectory with no file matching the Ant
        // pattern, or null when every subdirectory has a match or loadMapDir is not a directory.
        // Plain files in loadMapDir are ignored.
        if (loadMapDir.isDirectory())
        {
            String[] loadMapFiles = loadMapDir.list();

            for (int i = 0; i < loadMapFiles.length; i++)
            {
                File dir = new File(loadMapDir, loadMapFiles[i]);
                if (dir.isDirectory())

                {
                    FileSet fileSet = new FileSet();
                    fileSet.setDir(dir);
                    fileSet.setIncludes(filter);

                    DirectoryScanner scanner = fileSet
                            .getDirectoryScanner(getProject());
                    String[] xmlFiles = scanner.getIncludedFiles();
                    if (xmlFiles == null || xmlFiles.length == 0)
                    {
                        return logger
                                .localise(
                                        MessageCodes.LOADMAP_FILES_MISSING,
                                        new String[] {
                                                getCurrentTechPack(),
                                                dir.getPath(), filter });
                    }
                }
            }
        }
        return null;
    }

    private void setCurrentTechpackNameAndReleaseFromMetaLayer(
            File metaLayerDir)
    {

        // Reads main.xml from the metalayer and sets the name, release and version from the name,
        // release and techpack_version attributes of ModuleInfo/Module. Absent or empty attributes
        // leave a field as it was, which is null after the previous module was cleared.
        try
        {
            XMLFileLoader mainLoader = new XMLFileLoader(metaLayerDir);
            // what is the tech pack name?
            Document main = mainLoader.load("main.xml");
            Element moduleInfo = main.getRootElement().getChild("ModuleInfo");
            if (moduleInfo != null)
            {
                Element module = moduleInfo.getChild("Module");
                if (module != null)
                {
                    // only take attribute values that are present and non-empty
                    String tpmName = module.getAttributeValue("name");
                    if (tpmName != null && tpmName.length() > 0)
                    {
                        this.setCurrentTechPack(tpmName);
                    }

                    String valvaliaVersion = module.getAttributeValue("release");
                    if (valvaliaVersion != null && valvaliaVersion.length() > 0)
                    {
                        this.setCurrentTechPackRelease(valvaliaVersion);
                    }

                    String version = module
                            .getAttributeValue("techpack_version");
                    if (version != null && version.length() > 0)
                    {
                        this.setCurrentTechPackVersion(version);
                    }
                }
            }
        }
        catch (RuntimeException re)
        {
            // ignored, the install goes on without these values
        }
    }

    private String verifySignature(String tpName, File rawFile)
    {

        // Returns null when the file verifies, otherwise a localised message; a missing signature
        // file gets its own message without running a verifier. Files named with "customised" go
        // to the custom-key verifier, but only in a customised run. Outside one, the VMMException
        // thrown is caught below and reported like a corrupted file, as is any other verifier
        // failure.
        String errorMessage = null;
        String filePath = rawFile.getPath();
        File sigFile = new File(rawFile.getPath() + SIGNATURE_EXTENSION);
        logger.debug1("verifySignature() check signature file exists "
                + sigFile.getPath());
        // Check that there is a signature file corresponding to each raw file
        if (false == sigFile.exists())
        {
            errorMessage = logger.localise(
                    MessageCodes.VERIFY_FAILED_NO_SIGNATURE_FILE, new String[] {
                            tpName, filePath });
            return errorMessage;
        }
        // Only if we have a signature file go on to verify the file
        logger.debug1("verifySignature() " + filePath + " with Signature "
                + sigFile.getPath());
        try
        {
            // Customised files are verified with the verifier configured
            // with the custom key file.
            if (rawFile.getName().indexOf("customised") == -1)
            {
                fileVerifier.setFile(rawFile);
                fileVerifier.setSignatureFile(sigFile);
                fileVerifier.execute();
            }
            else
            {
                if (this.isCustomisedTP)
                {
                    customFileVerifier.setFile(rawFile);
                    customFileVerifier.setSignatureFile(sigFile);
                    customFileVerifier.execute();
                }
                else
                    throw new VMMException(
                            "Trying to process customised files but not using customised script");

            }
            return null;
        }
        catch (Exception ex)
        {
            // We have got an exception, which means our corresponding raw file
            // has probably been tampered with
            errorMessage = logger.localise(
                    MessageCodes.VERIFY_FAILED_CORRUPTED_FILE, new String[] {
                            tpName, ex.getMessage(), filePath });
            return errorMessage;
        }
    }

    private List getXmlFileList(File dir) throws LocalizedException
    {
        // Accepts names ending in ".xml", matched case-sensitively, so "A.XML" and
        // "a.xml.signature" are excluded. The list is fixed-size and in File.list order, which is
        // unspecified.
        if (!dir.exists())
        {
            throw new LocalizedException("Directory " + dir
                    + " does not exist");
        }
        if (!dir.isDirectory())
        {
            throw new LocalizedException(dir + " is not a directory");
        }

        return Arrays.asList(dir.list(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                if (name.endsWith(".xml"))
                {
                    return true;
                }
                return false;
            }
        }));
    }

    private List getDepFileList(File dir) throws LocalizedException
    {
        // Matches files named "dependencies" in any letter case; an empty list means the module
        // has none.
        if (!dir.exists())
        {
            throw new LocalizedException("Directory " + dir
                    + " does not exist");
        }
        if (!dir.isDirectory())
        {
            throw new LocalizedException(dir + " is not a directory");
        }

        return Arrays.asList(dir.list(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                if (name.equalsIgnoreCase("dependencies"))
                {
                    return true;
                }
                return false;
            }
        }));
    }

    /**
     * Force tables and columns to be created using field id's as opposed to the
     * name specified in each field
     * 
     * @param useFieldIdsForColumns
     *            true indicates we should force tables and columns to be
     *            created using field ids. False indicates to use the name
     *            specifed in each field.
     */
    public void setUseFieldIdsForColumns(boolean useFieldIdsForColumns)
    {
        this.useFieldIdsForColumns = useFieldIdsForColumns;
    }

    private boolean isActualFile(File file)
    {
        // True unless the name is "." or "..".
        return !(file.getName().equals(".") || file.getName().equals(".."));
    }

    /**
     * Imports report templates within given techpack
     * 
     * @param techpack
     *            - techpack path
     * @throws ModuleInstallException
     */
    private void applyModuleReportTemplates(String techpack)
            throws ModuleInstallException
    {
    	// A missing template directory warns and returns, and an empty one returns quietly.
    	// Otherwise the whole directory is passed to the import tool, and a tool failure is only
    	// warned about, so the module still commits.
    	File reportTemplateDir = new File(getModuleDir(techpack),
    			REPORT_TEMPLATE_DIR_9_2);

    	if (!reportTemplateDir.exists()) {
    		reportTemplateDir = new File(getModuleDir(techpack),
    				REPORT_TEMPLATE_DIR);
    	}

        if (!reportTemplateDir.isDirectory())
        {
            log(
                    logger
                            .localise(
                                    54,
                                    new String[] {}), Project.MSG_WARN);
            return;
        }

        File[] contents = reportTemplateDir.listFiles();

        if (logger.isDebug1On())
        {
            logger.debug1("found " + contents.length
                    + " files in report templates: "
                    + reportTemplateDir.getAbsolutePath());
        }

        if (contents == null || contents.length == 0 )
        {
            if (logger.isDebug1On())
                logger.debug1("No contents found under reports templates "
                        + reportTemplateDir.getAbsolutePath()
                        + ". Skipping import task...");
            return;
        }
        else if (contents.length == 2
                && (!isActualFile(contents[0]) || !isActualFile(contents[1])))
        {
            if (logger.isDebug1On())
                logger.debug1("No contents found under reports templates "
                        + reportTemplateDir.getAbsolutePath()
                        + ". Skipping import task...");
            return;
        }
        else
        {
            try
            {
                invokeImportExportTool(reportTemplateDir);
            }
            catch (ApplyReportTemplateException ex)
            {
                log(
                        logger
                                .localise(
                                        34,
                                        new String[] { "The tool report_impexp failed during import of templates" }),
                        Project.MSG_WARN);
            }
        }
    }

    private void invokeImportExportTool(File reportTemplateDir)
            throws ApplyReportTemplateException
    {
        // Runs the import tool with -i, -u <user>, -p <password>, -f <dir>, -l /Users/<user> and
        // -dup overwrite. The output property name embeds the current time as Date.toString()
        // gives it. Output containing [FATAL] or [ERROR] throws ApplyReportTemplateException.
        ExecTask exec = new ExecTask();
        exec.setProject(getProject());
        exec.setOwningTarget(null);
        String now = Calendar.getInstance().getTime().toString();
        String outputProperty = "report_impexp_" + now + ".output";
        exec.setExecutable(this.reportImportExportTool);
        exec.setOutputproperty(outputProperty);

        // the -i command line flag represent 'import'
        Commandline.Argument arg = exec.createArg();
        arg.setValue("-i");

        // the -u command line flag represent 'user name'
        arg = exec.createArg();
        arg.setValue("-u");
        arg = exec.createArg();
        arg.setValue(this.reportImportExportUsername);

        // the -p command line flag represent 'password'
        arg = exec.createArg();
        arg.setValue("-p");

        arg = exec.createArg();
        arg.setValue(this.reportImportExportPassword);
        
        // the -f command line flag represent 'file'
        arg = exec.createArg();
        arg.setValue("-f");

        arg = exec.createArg();
        arg.setFile(reportTemplateDir);
        
        // the -l command line flag, followed by the user's directory
        arg = exec.createArg();
        arg.setValue("-l");

        arg = exec.createArg();
        String homeDirectory = "/Users/" + this.reportImportExportUsername;
        arg.setValue(homeDirectory);
	    
        // the -dup command line flag represent 'duplicate'
        arg = exec.createArg();
        arg.setValue("-dup");
        
        // the overwrite flag for duplicates
        arg = exec.createArg();
        arg.setValue("overwrite");

        exec.execute();
		
        String output = getProject().getProperty(outputProperty);
        log(output, Project.MSG_VERBOSE);
        String error = getProject().getProperty(outputProperty);
        if (error != null
                && error.length() > 0
                && (error.indexOf("[FATAL]") != -1 || error
                        .indexOf("[ERROR]") != -1))
        {
            logger.localise(56,
                    new String[] { error });
            throw new ApplyReportTemplateException(
                    "Failed to apply report templated in directory: "
                            + reportTemplateDir.getPath());
        }
    }


    public void setReportImportExportUsername(String reportImportExportUsername)
    {
        this.reportImportExportUsername = reportImportExportUsername;
    }

    public void setReportImportExportPassword(String reportImportExportPassword)
    {
        this.reportImportExportPassword = reportImportExportPassword;
    }

    /**
     * Is this a customised techpack ?
     * 
     * @return true if the techpack is a customised techpack
     */
    public boolean isCustomisedTP()
    {
        return isCustomisedTP;
    }

    /**
     * Is this a customised techpack ?
     * 
     * @param customisedTP
     *            techPack set to true if the techpack is a customised techpack
     */
    public void setIsCustomisedTP(boolean customisedTP)
    {
        this.isCustomisedTP = customisedTP;
    }

    /**
     * If set to true the default tablespace settings are used without looking
     * for a tablespace properties file.
     * 
     * @param useDefaultTablespaces
     */
    public void setUseDefaultTablespaces(boolean useDefaultTablespaces)
    {
        this.useDefaultTablespaces = useDefaultTablespaces;
    }

    /**
     * @return true if the default tablespace settings are used without looking
     *         for a tablespace properties file
     */
    public boolean isUseDefaultTablespaces()
    {
        return this.useDefaultTablespaces;
    }

    /**
     * @return the current tech pack being processed
     */
    public String getCurrentTechPack()
    {
        return currentTechPack;
    }

    /**
     * @param currentTechPack -
     *            the name of the current tech pack being processed
     */
    private void setCurrentTechPack(String currentTechPack)
    {
        this.currentTechPack = currentTechPack;
    }

    /**
     * @return the current tech pack release being processed
     */
    public String getCurrentTechPackRelease()
    {
        return currentTechPackRelease;
    }

    /**
     * @param currentTechPackRelease
     *            release of the current tech pack being processed
     */
    private void setCurrentTechPackRelease(String currentTechPackRelease)
    {
        this.currentTechPackRelease = currentTechPackRelease;
    }

    /**
     * @return the tech pack version
     */
    public String getCurrentTechPackVersion()
    {
        return currentTechPackVersion;
    }

    /**
     * @param currentTechPackVersion -
     *            the tech pack version
     */
    private void setCurrentTechPackVersion(String currentTechPackVersion)
    {
        this.currentTechPackVersion = currentTechPackVersion;
    }

    /**
     * Inserts a audit log message
     * 
     * @param alsImpl -
     *            the AuditLogServiceImpl service used to insert audit log
     *            messages to the database
     */
    private void insertAuditLog(AuditLogServiceImpl alsImpl,
            AuditLogData auditLog)
    {
        // Skips a null service or entry; insert failures are logged as warnings, so audit problems
        // do not stop an install or hide the exception being reported.
        if (alsImpl != null && auditLog != null)
        {
            try
            {
                alsImpl.insertAuditLog(auditLog);
            }
            catch (Exception auditLogEx)
            {
                logger.warn(MessageCodes.AUDITLOG_INSERT_ERROR, new String[] {
                        auditLog.toString(), auditLogEx.toString() });
            }
        }
    }

    private static String collectionToString(Collection collection)
    {
        // Joins elements with ", " by appending a separator after each one and deleting the last
        // two characters: [a, b] gives "a, b". Null or empty gives null.
        if ((collection != null) && !collection.isEmpty())
        {
            StringBuffer sb = new StringBuffer();
            Iterator cItr = collection.iterator();
            while (cItr.hasNext())
            {
                sb.append(cItr.next());
                sb.append(", ");
            }
            sb.delete(sb.length() - 2, sb.length());
            return sb.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Enable the dictionary importer task for use during vmm install
     * 
     */
    public void enableDictionaryTask()
    {
        WmDDImporterInvoker ddImporter = new WmDDImporterInvoker(
                getWMCROOT());

        // A failure is warned about and does not fail the install.
        try
        {
            ddImporter.enableDictionaryTask();
        }
        catch (RunDictionaryTaskException e)
        {
            log(
                    logger
                            .localise(
                                    MessageCodes.RUN_DICTIONARY_FAILED,
                                    new String[] {}), Project.MSG_WARN);

        }
    }

    /**
     * Run the dictionary importer task
     * 
     */
    public void runDictionaryTask()
    {
        WmDDImporterInvoker ddImporter = new WmDDImporterInvoker(
                getWMCROOT());

        // A failure is warned about and does not fail the install; it runs after
        // enableDictionaryTask in processModules.
        try
        {
            ddImporter.runDictionaryTask();
        }
        catch (RunDictionaryTaskException e)
        {
            log(
                    logger
                            .localise(
                                    MessageCodes.RUN_DICTIONARY_FAILED,
                                    new String[] {}), Project.MSG_WARN);
        }
    }

    /**
     * Checks the tablespace sizes
     * 
     * @param dmlConnection -
     *            db connection
     * 
     * 
     * @throws ModuleInstallException
     * @throws SQLException
     */
    public void checkTablespaceSizes(Connection dmlConnection, String techpackName)
            throws ModuleInstallException, SQLException
    {

        // Fails on the first tablespace whose free percentage is at or below the configured
        // threshold: with a threshold of 10, 10 percent free fails and 11 passes. SQL errors are
        // rethrown as BuildException, which processModules handles in its general catch.
        ResultSet rs = null;
        CallableStatement stmt = null;

        VMMConfig vmmConfig = VMMConfig.getInstance();

        int tablespacePercentage = vmmConfig.getTablespacePercentageSpace();

        try
        {
            stmt = dmlConnection.prepareCall(GET_TABLESPACE_SIZES);
            stmt.registerOutParameter(1, OracleTypes.CURSOR);
            stmt.execute();
            rs = (ResultSet) stmt.getObject(1);

            while (rs.next())
            {
                String tablespaceName = rs.getString(1);
                int percentageFree = rs.getInt(2);
                logger.debug1("Checking Tablespace: " + tablespaceName
                        + " Percentage Space Remaining: " + percentageFree);

                if (percentageFree <= tablespacePercentage)
                {
                    throw new ModuleInstallException(
                            "Tablespace "
                                    + tablespaceName
                                    + " is below space % threshold :"
                                    + tablespacePercentage
                                    + " at value of "
                                    + percentageFree
                                    + " \nAdd space to the tablespace "
                                    + tablespaceName
                                    + "\nTablespace size threshold is configured in $WMCROOT/conf/vmm/default.properties",
                            techpackName);

                }
            }
        }
        catch (SQLException ex)
        {
            throw new BuildException(ex);
        }
        finally
        {
            WmSqlUtil.close(rs, stmt);
        }
    }

    protected XMLFileProcessor upgrade(XMLFileProcessor xmlFileProcessor,
    		Set customizedEntitiesCollector, Connection dmlConnection,
    		TableMapper tableMapper, File metaLayerDir, String module)
    		throws Exception
    {

        // Subclasses override this to upgrade a module; this version throws, and processModules
        // calls it only in upgrade mode.
        throw new IllegalStateException("Not supported");
    }

    public boolean getCheckOnly()
    {
        // Base value false. When a subclass returns true, the tablespace prompt, the start
        // message, the upgrade start audit entry and the shutdown hook report are skipped, and an
        // upgrade ends after its first module.
        return false;
    }

    /**
     * Runs after the dictionary steps once the module loop has finished; subclasses can override
     * it.
     */
    protected void postInstall()
    {
        // INTENTIONALLY BLANK
    }

    public boolean isUpgradeMode()
    {
        return this.upgradeMode;
    }

    public void seUpgradeMode(boolean upgradeMode)
    {
        // Read by processModules when choosing between upgrade() and plain module processing.
        this.upgradeMode = upgradeMode;
    }
}
