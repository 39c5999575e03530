package com.valvalia.vmm.dbservice.exception;

import java.sql.SQLException;

import com.valvalia.pm.vmm.exception.VMMException;

/**
 * A failure of the DDL layer; an SQLException is kept as the cause, since callers read its error code.
 */
public class DBServiceException extends VMMException {
    public DBServiceException(String message) {
        super(message);
    }

    /**
     * Callers read getErrorCode() from the cause, so the SQLException is passed on as the cause.
     */
    public DBServiceException(SQLException cause) {
        super(cause);
    }
}
