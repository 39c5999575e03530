package com.valvalia.pm.vmm.service.spi.audit;

import com.valvalia.pm.vmm.service.spi.audit.exception.AuditLogException;
import com.valvalia.pm.vmm.service.spi.audit.model.AuditLogData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;

import java.util.Collection;

/**
 * Keeps the audit log of the tech pack operations: one timed message per step of an install,
 * upgrade, uninstall or delete.
 */
public interface AuditLogService {
    /**
     * Adds one entry, known by its tech pack name, release and time.
     */
    public void insertAuditLog(AuditLogData data) throws AuditLogException;

    /**
     * The entry is matched by tech pack name, release and time; only its message changes.
     */
    public void updateAuditLog(AuditLogData data) throws AuditLogException;

    /**
     * Removes the entries of the tech pack.
     */
    public void deleteAuditLogDetails(TPModuleInfo tpModuleInfo) throws AuditLogException;

    /**
     * @return the AuditLogData of the named tech pack, oldest first.
     */
    public Collection getAuditLogDetails(String techPackName) throws AuditLogException;
}
