package com.valvalia.pm.vmm.service.spi.dictionary.exception;

import com.valvalia.pm.vmm.exception.VMMException;

import java.sql.SQLException;

/**
 * The dictionary tables of a tech pack cannot be deleted.
 */
public class DeleteTableException extends VMMException {
    public DeleteTableException(SQLException cause) {
        // The cause's message is read here, so the cause must not be null.
        super("Unable to delete the dictionary tables: " + cause.getMessage(), cause);
    }
}
