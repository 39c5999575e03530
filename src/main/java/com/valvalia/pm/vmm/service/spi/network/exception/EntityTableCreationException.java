package com.valvalia.pm.vmm.service.spi.network.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.EntityTableData;

import java.sql.SQLException;

/**
 * The entity table of an entity cannot be registered. The failed item is null where no single
 * table failed.
 */
public class EntityTableCreationException extends VMMException {
    /**
     * A null failedItem gives the general message. The cause must be non-null because its message
     * is read.
     */
    public EntityTableCreationException(SQLException cause, EntityTableData failedItem) {
        super((failedItem == null ? "Unable to create entity tables" : "Unable to create entity table "
                + failedItem.getName()) + ": " + cause.getMessage(), cause);
    }
}
