package com.valvalia.pm.vmm.ui;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.service.ArchiveServiceImpl;
import com.valvalia.pm.vmm.service.AuditLogServiceImpl;
import com.valvalia.pm.vmm.service.InventoryServiceImpl;
import com.valvalia.pm.vmm.service.spi.audit.model.AuditLogData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.vmm.dbservice.impl.DefaultJdbcTemplateImpl;
import com.valvalia.vmm.dbservice.object.DBObjectType;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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

    private static final String SEQUENCE_EXISTS = "SELECT COUNT(*) FROM user_sequences WHERE sequence_name = ?";

    private String techPackName = null;

    /** Set while the delete runs, so the shutdown hook can tell an interrupted delete */
    private TPModuleInfo tpModuleInfo = null;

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
        final AuditLogServiceImpl alsImpl = AuditLogServiceImpl.getInstance(auditLogConnection);
        Connection dmlConnection = null;
        String release = "Release unknown";

        // Logs an interrupted delete if the JVM stops while the delete runs.
        Thread shutdownHook = new Thread("TPDeleteShutdown")
        {
            @Override
            public void run()
            {
                if (tpModuleInfo != null)
                {
                    String msg = logger.localise(MessageCodes.DELETE_TECHPACK_INTERRUPTED, new String[] {techPackName});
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
            // Drops go through their own connection; DDL commits on its own.
            Connection ddlConnection = getConnection();
            ddlConnection.setAutoCommit(true);

            InventoryServiceImpl inventoryService = new InventoryServiceImpl();
            inventoryService.setConnection(dmlConnection);
            ArchiveServiceImpl archiveService = new ArchiveServiceImpl(dmlConnection);
            DefaultJdbcTemplateImpl jdbcTemplate = new DefaultJdbcTemplateImpl();
            jdbcTemplate.setConnection(ddlConnection);

            TPModuleInfo installed = inventoryService.getTPModuleInfo(techPackName, false);
            if (installed != null)
            {
                release = installed.getRelease();
                throw new BuildException("Tech pack " + techPackName + " is installed; uninstall it before deleting it");
            }

            TPModuleInfo info = inventoryService.getTPModuleInfo(techPackName, true);
            if (info == null)
            {
                throw new BuildException("Tech pack " + techPackName + " does not exist");
            }
            release = info.getRelease();
            tpModuleInfo = info;

            String started = logger.localise(MessageCodes.DELETE_TACHPACK_STARTED, new String[] {techPackName});
            log(started);
            insertAuditLog(alsImpl, new AuditLogData(techPackName, release, start, started));

            List deleted = new ArrayList();
            while (info != null)
            {
                logger.debug1("Deleting tech pack " + info);
                dropObjects(archiveService.getArchiveDetails(info, DBObjectType.VIEW), DBObjectType.VIEW,
                    jdbcTemplate, ddlConnection);
                dropObjects(archiveService.getArchiveDetails(info, DBObjectType.TABLE), DBObjectType.TABLE,
                    jdbcTemplate, ddlConnection);
                dropObjects(archiveService.getArchiveDetails(info, DBObjectType.SEQUENCE), DBObjectType.SEQUENCE,
                    jdbcTemplate, ddlConnection);
                archiveService.deleteArchiveDetails(info);
                inventoryService.deleteTPM(info);
                deleted.add(info);
                info = inventoryService.getTPModuleInfo(techPackName, true);
            }
            dmlConnection.commit();

            // The audit connection commits on its own, so its rows go only once the catalog
            // rows are gone.
            for (Iterator iter = deleted.iterator(); iter.hasNext();)
            {
                alsImpl.deleteAuditLogDetails((TPModuleInfo) iter.next());
            }
            tpModuleInfo = null;

            long finish = System.currentTimeMillis();
            String done = logger.localise(MessageCodes.DELETE_TECHPACK_INFO,
                new String[] {techPackName, Long.toString((finish - start) / 1000)});
            log(done);
            insertAuditLog(alsImpl, new AuditLogData(techPackName, release, finish, done));
        }
        catch (Exception ex)
        {
            WmSqlUtil.rollback(dmlConnection);
            tpModuleInfo = null;
            String error = "Unable to delete techpack name=" + techPackName + ". Reason: " + ex.getMessage();
            logger.debug4(error, ex);
            insertAuditLog(alsImpl, new AuditLogData(techPackName, release, System.currentTimeMillis(),
                logger.localise(MessageCodes.DELETE_TECHPACK_FAILED,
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
     * Drops the named views, tables or sequences that still exist; a name already gone is skipped.
     */
    private void dropObjects(Collection names, DBObjectType type, DefaultJdbcTemplateImpl jdbcTemplate,
        Connection ddlConnection) throws SQLException
    {
        for (Iterator iter = names.iterator(); iter.hasNext();)
        {
            String name = ((String) iter.next()).toUpperCase();
            if (type == DBObjectType.VIEW)
            {
                if (jdbcTemplate.viewExists(name))
                {
                    logger.debug1("Dropping view " + name);
                    jdbcTemplate.dropView(name);
                }
            }
            else if (type == DBObjectType.TABLE)
            {
                if (jdbcTemplate.tableExists(name))
                {
                    logger.debug1("Dropping table " + name);
                    jdbcTemplate.dropTable(name);
                }
            }
            else if (sequenceExists(ddlConnection, name))
            {
                logger.debug1("Dropping sequence " + name);
                Statement stmt = ddlConnection.createStatement();
                try
                {
                    stmt.execute("DROP SEQUENCE " + name);
                }
                finally
                {
                    WmSqlUtil.closeStatement(stmt);
                }
            }
        }
    }

    private boolean sequenceExists(Connection connection, String name) throws SQLException
    {
        PreparedStatement stmt = connection.prepareStatement(SEQUENCE_EXISTS);
        ResultSet rs = null;
        try
        {
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            return rs.next() && rs.getInt(1) > 0;
        }
        finally
        {
            WmSqlUtil.close(rs, stmt);
        }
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
