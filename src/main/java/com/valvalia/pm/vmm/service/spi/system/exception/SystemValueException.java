package com.valvalia.pm.vmm.service.spi.system.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.system.model.SystemValueData;

import java.sql.SQLException;

/**
 * A system variable cannot be set or removed. The failed item is null where no single variable
 * failed.
 */
public class SystemValueException extends VMMException {
    /**
     * A null failedItem gives the general message. The message always says "set", so use the other
     * constructor for removal.
     */
    public SystemValueException(SQLException cause, SystemValueData failedItem) {
        super((failedItem == null ? "Unable to set system variables" : "Unable to set system variable "
                + failedItem.getName()) + ": " + cause.getMessage(), cause);
    }

    /**
     * Used for removal. It names no variable, and the cause must be non-null.
     */
    public SystemValueException(SQLException cause) {
        super("Unable to remove system variable: " + cause.getMessage(), cause);
    }
}
