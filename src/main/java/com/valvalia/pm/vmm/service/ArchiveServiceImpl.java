/*
 * Archive service that records and updates archive entries for tables, sequences, triggers and
 * views, and reads, updates or deletes the archive details of a tech pack module. Every public
 * method writes a debug1 log line and passes its argument straight to one ArchiveServiceDAO call,
 * so the SQL and its rules live in the DAO. The DAO is built once in the constructor on the
 * caller's Connection and shared by all calls on this instance. No method catches anything, so
 * each checked archive exception or runtime error from the DAO reaches the caller unchanged.
 */
package com.valvalia.pm.vmm.service;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.service.spi.archive.ArchiveService;
import com.valvalia.pm.vmm.service.spi.archive.dao.ArchiveServiceDAO;
import com.valvalia.pm.vmm.service.spi.archive.exception.ArchiveDetailsException;
import com.valvalia.pm.vmm.service.spi.archive.exception.ArchiveSequenceException;
import com.valvalia.pm.vmm.service.spi.archive.exception.ArchiveTableException;
import com.valvalia.pm.vmm.service.spi.archive.exception.ArchiveTriggerException;
import com.valvalia.pm.vmm.service.spi.archive.exception.ArchiveViewException;
import com.valvalia.pm.vmm.service.spi.archive.model.ArchiveSequenceData;
import com.valvalia.pm.vmm.service.spi.archive.model.ArchiveTableData;
import com.valvalia.pm.vmm.service.spi.archive.model.ArchiveTriggerData;
import com.valvalia.pm.vmm.service.spi.archive.model.ArchiveViewData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.vmm.dbservice.object.DBObjectType;

import java.sql.Connection;
import java.util.Collection;

/***********************************************************************************************************************
 * Service layer implementation for archiving data
 * *
 */
public class ArchiveServiceImpl
        implements ArchiveService {
    private static final CTLogger logger =
            LoggingManager
                    .getLogger(ArchiveServiceImpl.class);

    /**
     * Assigned once in the constructor and never replaced, so every method on one instance talks
     * to the same Connection.
     */
    private ArchiveServiceDAO dao = null;

    /**
     * The connection is handed to the DAO as is; unlike AuditLogServiceImpl this class does not
     * change its auto-commit mode, and it never closes it, so the caller keeps ownership.
     */
    public ArchiveServiceImpl(Connection conn) {
        dao = new ArchiveServiceDAO(conn);
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.archive.ArchiveService#insertArchiveTable(com.valvalia.pm.vmm.service.spi.archive.model.ArchiveTableData)
     */
    public void insertArchiveTable(ArchiveTableData data)
            throws ArchiveTableException {
        logger.debug1("Inserting Archive Table");
        dao.insertArchiveTable(data);
        // The sequence number is read only after the DAO call returns, so the log shows whatever
        // value data holds then; if the DAO throws, this line is skipped.
        logger.debug1("Done inserting - seq no "
                + data.getSequenceNumber());
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.archive.ArchiveService#updateArchiveTable(com.valvalia.pm.vmm.service.spi.archive.model.ArchiveTableData)
     */
    public void updateArchiveTable(ArchiveTableData data)
            throws ArchiveTableException {
        logger.debug1("Inserting Archive Table");
        // Unlike insertArchiveTable, no log line follows the DAO call, so a successful update
        // leaves only the line before it.
        dao.updateArchiveTable(data);
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.archive.ArchiveService#insertArchiveSequence(com.valvalia.pm.vmm.service.spi.archive.model.ArchiveSequenceData)
     */
    public void insertArchiveSequence(ArchiveSequenceData data)
            throws ArchiveSequenceException {
        logger.debug1("Inserting Archive Sequence");
        dao.insertArchiveSequence(data);
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.archive.ArchiveService#updateArchiveSequence(com.valvalia.pm.vmm.service.spi.archive.model.ArchiveSequenceData)
     */
    public void updateArchiveSequence(ArchiveSequenceData data)
            throws ArchiveSequenceException {
        logger.debug1("Deleting Archive Sequence");
        dao.updateArchiveSequence(data);
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.archive.ArchiveService#insertArchiveTrigger(com.valvalia.pm.vmm.service.spi.archive.model.ArchiveTriggerData)
     */
    public void insertArchiveTrigger(ArchiveTriggerData data)
            throws ArchiveTriggerException {
        logger.debug1("Inserting Archive Trigger");
        dao.insertArchiveTrigger(data);
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.archive.ArchiveService#updateArchiveTrigger(com.valvalia.pm.vmm.service.spi.archive.model.ArchiveTriggerData)
     */
    public void updateArchiveTrigger(ArchiveTriggerData data)
            throws ArchiveTriggerException {
        logger.debug1("Updating Archive Trigger");
        dao.updateArchiveTrigger(data);
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.archive.ArchiveService#insertArchiveView(com.valvalia.pm.vmm.service.spi.archive.model.ArchiveViewData)
     */
    public void insertArchiveView(ArchiveViewData data)
            throws ArchiveViewException {
        logger.debug1("Inserting Archive View");
        dao.insertArchiveView(data);
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.archive.ArchiveService#updateArchiveView(com.valvalia.pm.vmm.service.spi.archive.model.ArchiveViewData)
     */
    public void updateArchiveView(ArchiveViewData data)
            throws ArchiveViewException {
        logger.debug1("Updating Archive View");
        dao.updateArchiveView(data);
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.archive.ArchiveService#deleteArchiveDetails(com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo)
     */
    public void deleteArchiveDetails(TPModuleInfo tpModuleInfo)
            throws ArchiveDetailsException {
        // String concatenation uses tpModuleInfo's toString, so a null argument logs as null here
        // and is passed on to the DAO unchecked.
        logger.debug1("deleteArchiveDetails() for "
                + tpModuleInfo);
        dao.deleteArchiveDetails(tpModuleInfo);
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.archive.ArchiveService#getArchiveDetails(com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo,
     *      com.valvalia.vmm.dbservice.object.DBObjectType)
     */
    public Collection getArchiveDetails(TPModuleInfo tpModuleInfo, DBObjectType type)
            throws ArchiveDetailsException {
        // Unlike the other methods, this dereferences tpModuleInfo before the DAO call, so a null
        // argument fails here with a NullPointerException rather than in the DAO.
        int techPackID = tpModuleInfo.getID();
        logger.debug1("getArchiveDetails() for tech pack "
                + techPackID
                + " type "
                + type);
        // The untyped Collection is returned exactly as the DAO produced it, with no filtering or
        // copying here.
        return dao.getArchiveDetails(tpModuleInfo, type);
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.archive.ArchiveService#updateArchiveDetails(com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo)
     */
    public void updateArchiveDetails(TPModuleInfo tpModuleInfo)
            throws ArchiveDetailsException {
        logger.debug1("updateArchiveDetails() for "
                + tpModuleInfo);
        dao.updateArchiveDetails(tpModuleInfo);
    }
}
