package com.valvalia.pm.vmm.service.spi.network.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityData;

import java.sql.SQLException;

/**
 * A network entity cannot be created. The failed item is null where no single entity failed.
 */
public class EntityCreationException extends VMMException {
    /**
     * A null failedItem gives the general message. The cause must be non-null because its message
     * is read.
     */
    public EntityCreationException(SQLException cause, CreateEntityData failedItem) {
        super((failedItem == null ? "Unable to create entities" : "Unable to create entity " + failedItem.getName())
                + ": " + cause.getMessage(), cause);
    }
}
