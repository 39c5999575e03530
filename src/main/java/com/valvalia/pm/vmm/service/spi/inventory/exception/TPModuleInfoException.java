package com.valvalia.pm.vmm.service.spi.inventory.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;

import java.sql.SQLException;

/**
 * A tech pack module cannot be added to or changed in the inventory (the catalog).
 */
public class TPModuleInfoException extends VMMException {
    /**
     * The module appears through its toString. The cause must be non-null, since its message is
     * read, and it is kept as the cause.
     */
    public TPModuleInfoException(SQLException cause, TPModuleInfo module) {
        super("Inventory operation failed for tech pack " + module + ": " + cause.getMessage(), cause);
    }

    /**
     * No cause is kept; the module is appended in parentheses after the message.
     */
    public TPModuleInfoException(String message, TPModuleInfo module) {
        super(message + " (tech pack " + module + ")");
    }
}
