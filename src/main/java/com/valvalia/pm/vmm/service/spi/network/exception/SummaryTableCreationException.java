/*
 * Wraps a VMMException raised while registering one summary table, so the message names that table
 * and keeps the cause's text.
 */
package com.valvalia.pm.vmm.service.spi.network.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData;

/**
 * A summary table cannot be registered in the dictionary.
 */
public class SummaryTableCreationException extends VMMException {
    /**
     * failedItem and cause must not be null, because the message always reads the table name and
     * the cause's message.
     */
    public SummaryTableCreationException(VMMException cause, SummaryTableData failedItem) {
        super("Unable to create summary table " + failedItem.getName() + ": " + cause.getMessage(), cause);
    }
}
