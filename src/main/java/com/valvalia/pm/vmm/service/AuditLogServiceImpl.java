/*
 * Audit log service that inserts, updates, deletes and reads audit log rows and counts a tech
 * pack's tables and columns, each method logging at debug1 and delegating to one
 * AuditLogServiceDAO. Callers can build their own instance or share one through getInstance, which
 * keeps the shared instance only while its DAO's connection is still open.
 */
package com.valvalia.pm.vmm.service;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.service.spi.audit.AuditLogService;
import com.valvalia.pm.vmm.service.spi.audit.dao.AuditLogServiceDAO;
import com.valvalia.pm.vmm.service.spi.audit.exception.AuditLogException;
import com.valvalia.pm.vmm.service.spi.audit.model.AuditLogData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

public class AuditLogServiceImpl
        implements AuditLogService {
    private static final CTLogger logger =
            LoggingManager
                    .getLogger(AuditLogServiceImpl.class);
    /**
     * The shared instance, built and rebuilt by getInstance under the class lock, so two threads
     * never each build one.
     */
    private static AuditLogServiceImpl instance = null;

    private AuditLogServiceDAO dao = null;

    /**
     * Forces auto-commit on the caller's connection, which also affects every other user of it; if
     * that fails the error is only logged and construction continues with the connection in its
     * previous mode.
     */
    public AuditLogServiceImpl(Connection conn)
    {
        try {
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            logger.debug2("The following Error was thrown when attempting to set auto commit to true: " + e.getMessage());
        }
        dao = new AuditLogServiceDAO(conn);
    }

    /**
     * Returns null when conn is null or when checking the old connection throws; when a live
     * shared instance exists, conn is ignored, so getInstance(c1) then getInstance(c2) while c1 is
     * open both return the instance bound to c1.
     */
    public static synchronized AuditLogServiceImpl getInstance(Connection conn) {
        if (null == conn) { return null; }

        // Re-create the shared instance when none exists or its connection was closed
        try {
            // The null check runs first, so isClosed is only called on an existing instance.
            if (null == instance || instance.dao.getConn().isClosed()) {
                instance = new AuditLogServiceImpl(conn);
            }
        }
        catch (SQLException e) {
            logger.debug1("Error creating new AuditLogServiceImpl instance in AuditLogServiceImpl.getInstance(Connection conn).");
            return null;
        }

        return instance;
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.audit.AuditLogService#insertAuditLog(com.valvalia.pm.vmm.service.spi.audit.model.AuditLogData)
     */
    public void insertAuditLog(AuditLogData data)
            throws AuditLogException {
        logger.debug1("Inserting Audit Log data");
        dao.insertAuditLog(data);
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.audit.AuditLogService#updateAuditLog(com.valvalia.pm.vmm.service.spi.audit.model.AuditLogData)
     */
    public void updateAuditLog(AuditLogData data)
            throws AuditLogException {
        logger.debug1("Updating Audit Log data");
        dao.updateAuditLog(data);
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.audit.AuditLogService#deleteAuditLogDetails(com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo)
     */
    public void deleteAuditLogDetails(TPModuleInfo tpModuleInfo)
            throws AuditLogException {
        logger.debug1("Deleting Audit Log data");
        dao.deleteAuditLog(tpModuleInfo);
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.audit.AuditLogService#getAuditLogDetails(String)
     */
    public Collection getAuditLogDetails(String techPackName)
            throws AuditLogException {
        logger.debug1("Get Audit Log data");
        return dao.getAuditLogDetails(techPackName);
    }

    /**
     * Overload without a tech pack name; which rows it returns is left to the DAO.
     */
    public Collection getAuditLogDetails()
            throws AuditLogException {
        logger.debug1("Get Audit Log data");
        return dao.getAuditLogDetails();
    }

    /**
     * Both count methods return the DAO's int unchanged and let AuditLogException pass through.
     */
    public int getTechPackTableCount(int techPackID)
            throws AuditLogException {
        logger.debug1("Get the Tech Pack Table Count");
        return dao.getTechPackTableCount(techPackID);
    }

    public int getTechPackColumnCount(int techPackID)
            throws AuditLogException {
        logger.debug1("Get the Tech Pack Column Count");
        return dao.getTechPackColumnCount(techPackID);
    }
}
