package com.valvalia.pm.vmm.service.spi.descriminator.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.descriminator.model.DescriminatorData;

import java.sql.SQLException;

/**
 * A subsystem cannot be created. The message names the subsystem that failed; those created before it
 * stay created.
 */
public class CreateSubsystemException extends VMMException {
    /**
     * Neither argument may be null, since the message reads the subsystem's name and the cause's
     * message.
     */
    public CreateSubsystemException(SQLException cause, DescriminatorData failedItem) {
        super("Unable to create subsystem " + failedItem.getName() + ": " + cause.getMessage(), cause);
    }
}
