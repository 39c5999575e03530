package com.valvalia.pm.vmm.service.spi.network.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityLinkData;

import java.sql.SQLException;

/**
 * A link between two entities cannot be created. The failed item is null where no single link
 * failed.
 */
public class CreateEntityLinkException extends VMMException {
    /**
     * Names the child, parent and context of the failed link, or gives the general message for
     * null. The cause must be non-null.
     */
    public CreateEntityLinkException(SQLException cause, CreateEntityLinkData failedItem) {
        super((failedItem == null ? "Unable to link entities" : "Unable to link entity " + failedItem.getChild() + " to parent " + failedItem.getParent() + " in context " + failedItem.getContext()) + ": " + cause.getMessage(), cause);
    }
}
