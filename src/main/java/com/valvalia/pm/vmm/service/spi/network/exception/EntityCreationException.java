package com.valvalia.pm.vmm.service.spi.network.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityData;

import java.sql.SQLException;

/**
 * A network entity cannot be created.
 */
public class EntityCreationException extends VMMException {
    public EntityCreationException(SQLException cause, CreateEntityData failedItem) {
        super("Unable to create entity " + failedItem.getName() + ": " + cause.getMessage(), cause);
    }
}
