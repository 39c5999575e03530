package com.valvalia.pm.vmm.service.spi.network.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityContextData;

import java.sql.SQLException;

/**
 * An entity context cannot be created.
 */
public class ContextCreationException extends VMMException {
    public ContextCreationException(SQLException cause, CreateEntityContextData failedItem) {
        super("Unable to create entity context " + failedItem.getName() + ": " + cause.getMessage(), cause);
    }
}
