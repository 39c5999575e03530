package com.valvalia.pm.vmm.service.spi.descriminator.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.descriminator.model.DescriminatorData;

import java.sql.SQLException;

/**
 * A qualifier cannot be created. The message names the qualifier that failed; those created before it
 * stay created.
 */
public class CreateQualifierException extends VMMException {
    /**
     * Neither argument may be null, since the message reads the qualifier's name and the cause's
     * message.
     */
    public CreateQualifierException(SQLException cause, DescriminatorData failedItem) {
        super("Unable to create qualifier " + failedItem.getName() + ": " + cause.getMessage(), cause);
    }
}
