package com.valvalia.pm.vmm.service.spi.descriminator.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.descriminator.model.DescriminatorData;

import java.sql.SQLException;

/**
 * A technology cannot be created. The message names the technology that failed; those created before it
 * stay created.
 */
public class CreateTechnologyException extends VMMException {
    /**
     * Neither argument may be null, since the message reads the technology's name and the cause's
     * message.
     */
    public CreateTechnologyException(SQLException cause, DescriminatorData failedItem) {
        super("Unable to create technology " + failedItem.getName() + ": " + cause.getMessage(), cause);
    }
}
