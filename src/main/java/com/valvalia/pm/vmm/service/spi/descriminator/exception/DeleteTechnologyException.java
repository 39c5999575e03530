package com.valvalia.pm.vmm.service.spi.descriminator.exception;

import com.valvalia.pm.vmm.exception.VMMException;

import java.sql.SQLException;

/**
 * The technologies of a tech pack cannot be deleted.
 */
public class DeleteTechnologyException extends VMMException {
    /**
     * The cause must not be null, since its message is appended to the fixed text.
     */
    public DeleteTechnologyException(SQLException cause) {
        super("Unable to delete the technologies of the tech pack: " + cause.getMessage(), cause);
    }
}
