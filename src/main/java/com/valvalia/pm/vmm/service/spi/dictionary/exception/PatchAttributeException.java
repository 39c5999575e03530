package com.valvalia.pm.vmm.service.spi.dictionary.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.AttributeData;

import java.sql.SQLException;

/**
 * An attribute cannot be patched. The failed item is null where no single attribute failed.
 */
public class PatchAttributeException extends VMMException {
    public PatchAttributeException(SQLException cause, AttributeData failedItem) {
        // The attribute is named by its full name, and a null failedItem gives the plural message.
        // The cause must not be null.
        super((failedItem == null ? "Unable to patch attributes" : "Unable to patch attribute " + failedItem.getFullName())
                + ": " + cause.getMessage(), cause);
    }
}
