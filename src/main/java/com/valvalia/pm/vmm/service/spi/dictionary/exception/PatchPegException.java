package com.valvalia.pm.vmm.service.spi.dictionary.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.PegData;

import java.sql.SQLException;

/**
 * A peg cannot be patched. The failed item is null where no single peg failed.
 */
public class PatchPegException extends VMMException {
    public PatchPegException(SQLException cause, PegData failedItem) {
        // The peg is named by its full name, and a null failedItem gives the plural message. The
        // cause must not be null.
        super((failedItem == null ? "Unable to patch pegs" : "Unable to patch peg " + failedItem.getFullName())
                + ": " + cause.getMessage(), cause);
    }
}
