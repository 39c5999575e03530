/*
 * An Ant task that clears out every uninstalled release of one tech pack name. It uses three
 * connections. One autocommitting connection drops the views, tables and sequences named in each
 * release's archive details. One transactional connection deletes the archive and catalog rows and
 * commits once, after the last release. The audit-log connection then removes the audit rows. A
 * TaskAuditLog records the start, finish or failure, and while a release is set as running it
 * doubles as a shutdown hook that reports an interruption.
 */
package com.valvalia.pm.vmm.ui;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.service.ArchiveServiceImpl;
import com.valvalia.pm.vmm.service.AuditLogServiceImpl;
import com.valvalia.pm.vmm.service.InventoryServiceImpl;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.vmm.dbservice.MetaDataService;
import com.valvalia.vmm.dbservice.exception.DBServiceException;
import com.valvalia.vmm.dbservice.impl.DefaultJdbcTemplateImpl;
import com.valvalia.vmm.dbservice.object.DBObjectType;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Task for deleting what an uninstall leaves of a tech pack: its physical tables,
 * views and sequences, its archive and audit records and its catalog rows. Only a tech pack that is
 * uninstalled can be deleted. Every uninstalled release of the name is deleted.
 * The task has no tech pack root, so it runs without the VMM multiuser lock.
 */
public class DeleteTechpackTask extends DatabaseTask
{
    /** LoggingManager-supplied logger */
    private static final CTLogger logger = LoggingManager.getLogger(DeleteTechpackTask.class);

    private String techPackName = null;

    public void setTechPackName(String techPackName)
    {
        this.techPackName = techPackName;
    }

    public void execute() throws BuildException
    {
        if (techPackName == null)
        {
            throw new BuildException("techPackName must be set");
        }

        Connection auditLogConnection = getConnection();
        AuditLogServiceImpl alsImpl = AuditLogServiceImpl.getInstance(auditLogConnection);
        TaskAuditLog audit = new TaskAuditLog("TPDeleteShutdown", this, alsImpl, MessageCodes.DELETE_TECHPACK_INTERRUPTED);
        Connection dmlConnection = null;
        // Stays a placeholder if the checks fail before any release is found; it is the release
        // written in the failure entry.
        String release = "Release unknown";

        try
        {
            long start = System.currentTimeMillis();
            dmlConnection = getConnection();
            dmlConnection.setAutoCommit(false);
            // Drops go through their own connection; DDL commits on its own.
            Connection ddlConnection = getConnection();
            ddlConnection.setAutoCommit(true);

            InventoryServiceImpl inventoryService = new InventoryServiceImpl();
            inventoryService.setConnection(dmlConnection);
            ArchiveServiceImpl archiveService = new ArchiveServiceImpl(dmlConnection);
            DefaultJdbcTemplateImpl jdbcTemplate = new DefaultJdbcTemplateImpl();
            jdbcTemplate.setConnection(ddlConnection);
            MetaDataService metaData = new MetaDataService(ddlConnection.getMetaData());

            // The code reads a non-null result of the lookup with false as an installed release,
            // and refuses to go on.
            TPModuleInfo installed = inventoryService.getTPModuleInfo(techPackName, false);
            if (installed != null)
            {
                release = installed.getRelease();
                throw new BuildException("Tech pack " + techPackName + " is installed; uninstall it before deleting it");
            }

            // The lookup with true gives an uninstalled release; null here means there is nothing
            // to delete under that name.
            TPModuleInfo info = inventoryService.getTPModuleInfo(techPackName, true);
            if (info == null)
            {
                throw new BuildException("Tech pack " + techPackName + " does not exist");
            }
            release = info.getRelease();
            audit.started(MessageCodes.DELETE_TACHPACK_STARTED, info, start);

            List deleted = new ArrayList();
            // Each pass deletes one release and looks again, so several releases of the name are
            // removed one by one. The loop ends only when the lookup finds no row, which relies on
            // deleteTPM removing the row just handled.
            while (info != null)
            {
                logger.debug1("Deleting tech pack " + info);
                // Views go first, then tables, then sequences. Drops are autocommitted, so a later
                // failure rolls back only the archive and catalog deletes. A rerun then skips the
                // objects already dropped, because dropObjects checks that each still exists.
                dropObjects(archiveService.getArchiveDetails(info, DBObjectType.VIEW), DBObjectType.VIEW,
                    jdbcTemplate, metaData);
                dropObjects(archiveService.getArchiveDetails(info, DBObjectType.TABLE), DBObjectType.TABLE,
                    jdbcTemplate, metaData);
                dropObjects(archiveService.getArchiveDetails(info, DBObjectType.SEQUENCE), DBObjectType.SEQUENCE,
                    jdbcTemplate, metaData);
                archiveService.deleteArchiveDetails(info);
                inventoryService.deleteTPM(info);
                deleted.add(info);
                info = inventoryService.getTPModuleInfo(techPackName, true);
            }
            // One commit for every release, so the archive and catalog deletes of all of them land
            // together or not at all.
            dmlConnection.commit();

            // The audit connection commits on its own, so its rows go only once the catalog
            // rows are gone.
            for (Iterator iter = deleted.iterator(); iter.hasNext();)
            {
                alsImpl.deleteAuditLogDetails((TPModuleInfo) iter.next());
            }
            // Clearing the running release before finishing keeps a shutdown from this point on
            // from being logged as an interruption.
            audit.setRunning(null);
            audit.finished(MessageCodes.DELETE_TECHPACK_INFO, techPackName, release, start);
        }
        catch (Exception ex)
        {
            // Undoes the uncommitted archive and catalog deletes; the failure entry reuses the
            // release found so far.
            WmSqlUtil.rollback(dmlConnection);
            throw audit.failed(MessageCodes.DELETE_TECHPACK_FAILED,
                "Unable to delete techpack name=" + techPackName + ". Reason: " + ex.getMessage(), techPackName, release, ex);
        }
        finally
        {
            WmSqlUtil.rollbackAndClose(dmlConnection);
            closeConnections();
            audit.close();
        }
    }

    /**
     * Drops the named views, tables or sequences that still exist; a name already gone is skipped.
     */
    private void dropObjects(Collection names, DBObjectType type, DefaultJdbcTemplateImpl jdbcTemplate,
        MetaDataService metaData) throws SQLException, DBServiceException
    {
        // Each name is upper-cased before both the existence check and the DROP. For example, with
        // type TABLE and name cell_tab the statement is "DROP " + type + " CELL_TAB".
        for (Iterator iter = names.iterator(); iter.hasNext();)
        {
            String name = ((String) iter.next()).toUpperCase();
            // VIEW and TABLE are checked through the JDBC template; any other type is checked as a
            // sequence through the database metadata.
            boolean exists = (type == DBObjectType.VIEW) ? jdbcTemplate.viewExists(name)
                : (type == DBObjectType.TABLE) ? jdbcTemplate.tableExists(name) : metaData.sequenceExists(name);
            if (exists)
            {
                logger.debug1("Dropping " + type + " " + name);
                jdbcTemplate.delete("DROP " + type + " " + name);
            }
        }
    }
}
