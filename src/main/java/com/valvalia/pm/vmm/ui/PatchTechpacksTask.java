/*
 * An Ant task that patches one installed tech pack release while holding the VMM multiuser lock.
 * setDirName checks the patch folder and derives the tech pack root from it before execute runs.
 * execute takes the lock, runs patch and always tries to release the lock. patch builds the
 * services on a non-autocommit connection and confirms the release is installed. It then applies
 * the folder's patch files, marks the catalog row as patched and commits once, auditing the start,
 * the patched entities and the end or failure through a TaskAuditLog.
 */
package com.valvalia.pm.vmm.ui;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.service.AuditLogServiceImpl;
import com.valvalia.pm.vmm.service.InventoryServiceImpl;
import com.valvalia.pm.vmm.service.ServiceManager;
import com.valvalia.pm.vmm.service.dictionary.TableManager;
import com.valvalia.pm.vmm.service.spi.dictionary.model.EntityTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleIdentifier;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.pm.vmm.xml.XMLFileProcessor;
import com.valvalia.util.Joiner;
import com.watchmark.common.expressions.dictionary.EntityHierarchyTypeDAO;
import com.watchmark.common.util.WmSqlUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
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
        // Made absolute so that a bare relative name such as "patch" still has a parent to use as
        // the tech pack root.
        patchDir = new File(dir).getAbsoluteFile();

        // Checked when Ant sets the attribute, so a bad folder fails before execute runs.
        if (!patchDir.exists())
        {
            throw new BuildException("Patch directory " + dir + " does not exist");
        }

        if (!patchDir.isDirectory())
        {
            throw new BuildException(dir + " is not a directory");
        }

        // A folder with no parent, such as a filesystem root, serves as its own tech pack root.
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
            // A false return means another user holds the lock; the finally block below still
            // calls releaseLock.
            if (!acquireLock())
            {
                throw new BuildException(logger.localise(MessageCodes.UNABLE_TO_ACQUIRE_LOCK, new String[0]));
            }
            logger.debug3("VMM multiuser lock acquired.");

            patch();
        }
        catch (IOException ioe)
        {
            // Only the lock calls can throw IOException here; failures from patch reach the caller
            // as BuildException.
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
        TaskAuditLog audit = new TaskAuditLog("TPPatchShutdown", this,
            AuditLogServiceImpl.getInstance(auditLogConnection), MessageCodes.PATCH_TECHPACK_INTERRUPTED);
        Connection dmlConnection = null;
        // Starts as the requested version, so a failure before the catalog lookup still names a
        // release in the audit entry.
        String release = tpVersion;

        try
        {
            long start = System.currentTimeMillis();
            dmlConnection = getConnection();
            dmlConnection.setAutoCommit(false);

            // The hierarchy mode is read from the database and given to EntityTableData before the
            // ServiceManager and the XML processor are built, and both use it.
            boolean ncMode = EntityHierarchyTypeDAO.getHierarchyMode(dmlConnection);
            EntityTableData.initMode(ncMode);
            File vmmConfDir = new File(new File(getWMCROOT(), "conf"), "vmm");
            ServiceManager serviceMgr = new ServiceManager(dmlConnection, new TableManager(true, true), vmmConfDir, false);
            InventoryServiceImpl inventoryService = (InventoryServiceImpl) serviceMgr.getInventoryService();
            // The check matches both name and release, so a patch for another release of an
            // installed tech pack is refused.
            if (!inventoryService.isTPMSpecificVersionInstalled(new TPModuleIdentifier(techPackName, tpVersion, null)))
            {
                throw new BuildException("Tech pack " + techPackName + " release " + tpVersion + " is not installed");
            }
            TPModuleInfo info = inventoryService.getTPModuleInfo(techPackName, false);
            release = info.getRelease();
            audit.started(MessageCodes.PATCH_TECHPACK_STARTED, info, start);

            // Collects the entity names the patch touches, in first-seen order and without
            // duplicates. For example, entities CELL, BSC, CELL give the audit text "CELL, BSC".
            Set patchedEntities = new LinkedHashSet();
            XMLFileProcessor processor = new XMLFileProcessor(serviceMgr, new ArrayList(), ncMode, false, info);
            processor.patchModule(info.getTPModuleIdentifier(), patchDir, info.isCustomisedFlag(), patchedEntities);

            // The patched mark and the dictionary updates share dmlConnection, so this single
            // commit makes both visible together.
            inventoryService.patchTPM(info);
            dmlConnection.commit();
            // Cleared right after the commit, so a shutdown from here on is not reported as an
            // interrupted patch.
            audit.setRunning(null);

            if (!patchedEntities.isEmpty())
            {
                audit.insert(techPackName, release, System.currentTimeMillis(),
                    logger.localise(MessageCodes.TECHPACK_ENTITIES_PATCHED,
                        new String[] {new Joiner(null, ", ", null).join(new ArrayList(patchedEntities))}));
            }
            audit.finished(MessageCodes.PATCH_TECHPACK_INFO, techPackName, release, start);
        }
        catch (Exception ex)
        {
            // Discards both the dictionary updates and the patched mark when any step fails before
            // the commit.
            WmSqlUtil.rollback(dmlConnection);
            throw audit.failed(MessageCodes.PATCH_TECHPACK_FAILED,
                "Unable to patch techpack name=" + techPackName + ". Reason: " + ex.getMessage(), techPackName, release, ex);
        }
        finally
        {
            WmSqlUtil.rollbackAndClose(dmlConnection);
            closeConnections();
            audit.close();
        }
    }
}
