package com.valvalia.pm.vmm.ui;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.service.AuditLogServiceImpl;
import com.valvalia.pm.vmm.service.InventoryServiceImpl;
import com.valvalia.pm.vmm.service.ServiceManager;
import com.valvalia.pm.vmm.service.dictionary.TableManager;
import com.valvalia.pm.vmm.service.spi.audit.model.AuditLogData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.EntityTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleIdentifier;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.pm.vmm.xml.XMLFileProcessor;
import com.watchmark.common.expressions.dictionary.EntityHierarchyTypeDAO;
import com.watchmark.common.util.WmSqlUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.tools.ant.BuildException;

/**
 * Task for patching an installed tech pack from a folder of patch files. Every
 * <code>*.xml</code> in the folder except main.xml is a patch file. The tech pack
 * root, from which WMCROOT and the VMM lock are found, is the folder's parent.
 */
public class PatchTechpacksTask extends MultiUserLockingTask
{
    /** LoggingManager-supplied logger */
    private static final CTLogger logger = LoggingManager.getLogger(PatchTechpacksTask.class);

    private String techPackName = null;

    /** The release of the installed tech pack the patch is for */
    private String tpVersion = null;

    /** The folder holding the patch files */
    private File patchDir = null;

    /** Set while the patch runs, so the shutdown hook can tell an interrupted patch */
    private TPModuleInfo tpModuleInfo = null;

    public void setTechPackName(String techPackName)
    {
        this.techPackName = techPackName;
    }

    public void setTpVersion(String tpVersion)
    {
        this.tpVersion = tpVersion;
    }

    /**
     * Sets the patch folder; its parent becomes the tech pack root.
     *
     * @param dir the folder holding the patch files
     */
    public void setDirName(String dir)
    {
        patchDir = new File(dir).getAbsoluteFile();

        if (!patchDir.exists())
        {
            throw new BuildException("Patch directory " + dir + " does not exist");
        }

        if (!patchDir.isDirectory())
        {
            throw new BuildException(dir + " is not a directory");
        }

        tpRoot = (patchDir.getParentFile() != null) ? patchDir.getParentFile() : patchDir;
    }

    public void execute() throws BuildException
    {
        if (techPackName == null || patchDir == null)
        {
            throw new BuildException("techPackName and dirName must be set");
        }

        try
        {
            logger.debug3("Acquiring VMM multiuser lock...");
            if (!acquireLock())
            {
                throw new BuildException(logger.localise(MessageCodes.UNABLE_TO_ACQUIRE_LOCK, new String[0]));
            }
            logger.debug3("VMM multiuser lock acquired.");

            patch();
        }
        catch (IOException ioe)
        {
            throw new BuildException(logger.localise(MessageCodes.ERROR_ACQUIRING_LOCK, new String[] {ioe.getMessage()}), ioe);
        }
        finally
        {
            try
            {
                releaseLock();
                logger.debug3("VMM multiuser lock released.");
            }
            catch (IOException ioe)
            {
                logger.debug3("Failed to release multiuser lock [" + ioe.getMessage() + "]");
            }
        }
    }

    /**
     * Applies the patch files in one transaction: the dictionary updates and the
     * patched mark in the catalog are committed together or not at all.
     */
    private void patch()
    {
        Connection auditLogConnection = getConnection();
        final AuditLogServiceImpl alsImpl = AuditLogServiceImpl.getInstance(auditLogConnection);
        Connection dmlConnection = null;

        // Logs an interrupted patch if the JVM stops while the patch runs.
        Thread shutdownHook = new Thread("TPPatchShutdown")
        {
            @Override
            public void run()
            {
                if (tpModuleInfo != null)
                {
                    String msg = logger.localise(MessageCodes.PATCH_TECHPACK_INTERRUPTED, new String[] {techPackName});
                    log(msg);
                    insertAuditLog(alsImpl, new AuditLogData(tpModuleInfo.getName(), tpModuleInfo.getRelease(),
                        System.currentTimeMillis(), msg));
                }
            }
        };
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        try
        {
            long start = System.currentTimeMillis();
            dmlConnection = getConnection();
            dmlConnection.setAutoCommit(false);

            InventoryServiceImpl checker = new InventoryServiceImpl();
            checker.setConnection(dmlConnection);
            if (!checker.isTPMSpecificVersionInstalled(new TPModuleIdentifier(techPackName, tpVersion, null)))
            {
                throw new BuildException("Tech pack " + techPackName + " release " + tpVersion + " is not installed");
            }

            boolean ncMode = EntityHierarchyTypeDAO.getHierarchyMode(dmlConnection);
            EntityTableData.initMode(ncMode);
            File vmmConfDir = new File(new File(getWMCROOT(), "conf"), "vmm");
            ServiceManager serviceMgr = new ServiceManager(dmlConnection, new TableManager(true, true), vmmConfDir, false);
            InventoryServiceImpl inventoryService = (InventoryServiceImpl) serviceMgr.getInventoryService();
            TPModuleInfo info = inventoryService.getTPModuleInfo(techPackName, false);
            tpModuleInfo = info;

            log(logger.localise(MessageCodes.PATCH_TECHPACK_STARTED, new String[] {techPackName}));
            insertAuditLog(alsImpl, new AuditLogData(info.getName(), info.getRelease(), start,
                logger.localise(MessageCodes.PATCH_TECHPACK_STARTED, new String[] {techPackName})));

            Set patchedEntities = new LinkedHashSet();
            XMLFileProcessor processor = new XMLFileProcessor(serviceMgr, new ArrayList(), ncMode, false, info);
            processor.patchModule(info.getTPModuleIdentifier(), patchDir, info.isCustomisedFlag(), patchedEntities);

            inventoryService.patchTPM(info);
            dmlConnection.commit();
            tpModuleInfo = null;

            if (!patchedEntities.isEmpty())
            {
                insertAuditLog(alsImpl, new AuditLogData(info.getName(), info.getRelease(), System.currentTimeMillis(),
                    logger.localise(MessageCodes.TECHPACK_ENTITIES_PATCHED, new String[] {join(patchedEntities)})));
            }

            long finish = System.currentTimeMillis();
            String done = logger.localise(MessageCodes.PATCH_TECHPACK_INFO,
                new String[] {techPackName, Long.toString((finish - start) / 1000)});
            log(done);
            insertAuditLog(alsImpl, new AuditLogData(info.getName(), info.getRelease(), finish, done));
        }
        catch (Exception ex)
        {
            WmSqlUtil.rollback(dmlConnection);
            String release = (tpModuleInfo != null) ? tpModuleInfo.getRelease() : tpVersion;
            tpModuleInfo = null;
            String error = "Unable to patch techpack name=" + techPackName + ". Reason: " + ex.getMessage();
            logger.debug4(error, ex);
            insertAuditLog(alsImpl, new AuditLogData(techPackName, release, System.currentTimeMillis(),
                logger.localise(MessageCodes.PATCH_TECHPACK_FAILED,
                    new String[] {techPackName, "The following Exception was thrown: " + ex.getMessage()})));
            throw new BuildException(error, ex);
        }
        finally
        {
            WmSqlUtil.rollbackAndClose(dmlConnection);
            closeConnections();
            try
            {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            }
            catch (IllegalStateException e)
            {
                // the JVM is already shutting down
            }
        }
    }

    /**
     * For example, ["a", "b"] gives "a, b".
     */
    private static String join(Set items)
    {
        StringBuffer sb = new StringBuffer();
        for (Iterator iter = items.iterator(); iter.hasNext();)
        {
            sb.append(iter.next());
            if (iter.hasNext())
            {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Audit rows are best effort: a failure is only logged, as the caller may already be failing.
     */
    private void insertAuditLog(AuditLogServiceImpl alsImpl, AuditLogData auditLog)
    {
        if (alsImpl == null)
        {
            return;
        }
        try
        {
            alsImpl.insertAuditLog(auditLog);
        }
        catch (Exception auditLogEx)
        {
            logger.warn(MessageCodes.AUDITLOG_INSERT_ERROR, new String[] {auditLog.toString(), auditLogEx.toString()});
        }
    }
}
