package com.valvalia.pm.vmm.service.spi.archive;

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

import java.util.Collection;

/**
 * Records the database objects (tables, sequences, triggers and views) that a tech pack made.
 * An uninstall leaves them in the database; the records tell a later delete what to drop.
 */
public interface ArchiveService {
    /**
     * Each object type has its own exception type, so a caller can tell which kind of record
     * failed.
     */
    public void insertArchiveTable(ArchiveTableData data) throws ArchiveTableException;

    public void updateArchiveTable(ArchiveTableData data) throws ArchiveTableException;

    public void insertArchiveSequence(ArchiveSequenceData data) throws ArchiveSequenceException;

    public void updateArchiveSequence(ArchiveSequenceData data) throws ArchiveSequenceException;

    public void insertArchiveTrigger(ArchiveTriggerData data) throws ArchiveTriggerException;

    public void updateArchiveTrigger(ArchiveTriggerData data) throws ArchiveTriggerException;

    public void insertArchiveView(ArchiveViewData data) throws ArchiveViewException;

    public void updateArchiveView(ArchiveViewData data) throws ArchiveViewException;

    /**
     * All the module's records are removed at once, whatever their type.
     */
    public void deleteArchiveDetails(TPModuleInfo tpModuleInfo) throws ArchiveDetailsException;

    /**
     * @return the names of the tech pack's recorded objects of the given type.
     */
    public Collection getArchiveDetails(TPModuleInfo tpModuleInfo, DBObjectType type) throws ArchiveDetailsException;

    /**
     * Records the objects the tech pack has in the database now.
     */
    public void updateArchiveDetails(TPModuleInfo tpModuleInfo) throws ArchiveDetailsException;
}
