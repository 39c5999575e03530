package com.valvalia.pm.vmm.service.spi.dictionary.exception;

import com.valvalia.pm.vmm.exception.VMMException;

import java.sql.SQLException;

/**
 * The dictionary fields of a tech pack cannot be deleted.
 */
public class DeleteFieldException extends VMMException {
    public DeleteFieldException(SQLException cause) {
        // The cause's message is read here, so the cause must not be null.
        super("Unable to delete the dictionary fields: " + cause.getMessage(), cause);
    }
}
