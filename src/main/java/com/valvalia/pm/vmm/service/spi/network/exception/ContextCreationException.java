package com.valvalia.pm.vmm.service.spi.network.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityContextData;

import java.sql.SQLException;

/**
 * An entity context cannot be created. The failed item is null where no single context failed.
 */
public class ContextCreationException extends VMMException {
    /**
     * A null failedItem gives the general message. The cause must be non-null because its message
     * is read.
     */
    public ContextCreationException(SQLException cause, CreateEntityContextData failedItem) {
        super((failedItem == null ? "Unable to create entity contexts" : "Unable to create entity context "
                + failedItem.getName()) + ": " + cause.getMessage(), cause);
    }
}
