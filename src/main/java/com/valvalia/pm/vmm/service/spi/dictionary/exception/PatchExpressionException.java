package com.valvalia.pm.vmm.service.spi.dictionary.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ExpressionData;

import java.sql.SQLException;

/**
 * An expression cannot be patched. The failed item is null where no single expression failed.
 */
public class PatchExpressionException extends VMMException {
    public PatchExpressionException(SQLException cause, ExpressionData failedItem) {
        // The expression is named by its full name, and a null failedItem gives the plural
        // message. The cause must not be null.
        super((failedItem == null ? "Unable to patch expressions" : "Unable to patch expression " + failedItem.getFullName())
                + ": " + cause.getMessage(), cause);
    }
}
