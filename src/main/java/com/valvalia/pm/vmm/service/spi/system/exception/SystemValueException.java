package com.valvalia.pm.vmm.service.spi.system.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.system.model.SystemValueData;

import java.sql.SQLException;

/**
 * A system variable cannot be set or removed.
 */
public class SystemValueException extends VMMException {
    public SystemValueException(SQLException cause, SystemValueData failedItem) {
        super("Unable to set system variable " + failedItem.getName() + ": " + cause.getMessage(), cause);
    }

    public SystemValueException(SQLException cause) {
        super("Unable to remove system variable: " + cause.getMessage(), cause);
    }
}
