package com.valvalia.pm.vmm.service.spi.audit.exception;

import com.valvalia.pm.vmm.exception.VMMException;

import java.sql.SQLException;

/**
 * The audit log cannot be written or read.
 */
public class AuditLogException extends VMMException {
    public AuditLogException(String message, SQLException cause) {
        super(message, cause);
    }
}
