package com.valvalia.pm.vmm.service.spi.network.exception;

import com.valvalia.pm.vmm.exception.VMMException;

import java.sql.SQLException;

/**
 * The network instances of a tech pack cannot be rebound.
 */
public class DeleteInstanceException extends VMMException {
    /**
     * The cause must be non-null, because its message is part of this message.
     */
    public DeleteInstanceException(SQLException cause) {
        super("Unable to rebind the instances of the tech pack: " + cause.getMessage(), cause);
    }
}
