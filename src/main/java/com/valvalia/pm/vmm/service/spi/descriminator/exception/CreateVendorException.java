package com.valvalia.pm.vmm.service.spi.descriminator.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.descriminator.model.DescriminatorData;

import java.sql.SQLException;

/**
 * A vendor cannot be created. The message names the vendor that failed; those created before it
 * stay created.
 */
public class CreateVendorException extends VMMException {
    /**
     * Neither argument may be null, since the message reads the vendor's name and the cause's
     * message.
     */
    public CreateVendorException(SQLException cause, DescriminatorData failedItem) {
        super("Unable to create vendor " + failedItem.getName() + ": " + cause.getMessage(), cause);
    }
}
