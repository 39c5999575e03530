package com.valvalia.pm.vmm.service.spi.network.exception;

import com.valvalia.pm.vmm.exception.VMMException;

import java.sql.SQLException;

/**
 * The network entities of a tech pack cannot be deleted.
 */
public class DeleteEntityException extends VMMException {
    /**
     * The cause must be non-null, because its message is part of this message.
     */
    public DeleteEntityException(SQLException cause) {
        super("Unable to delete the entities of the tech pack: " + cause.getMessage(), cause);
    }
}
