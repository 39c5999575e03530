package com.valvalia.pm.vmm.service.summary.exceptions;

/**
 * The table cannot be the source of a summary.
 */
public class VMMInvalidSourceTableException extends VMMSummaryException {
    /**
     * Use the two-argument form to keep an underlying cause.
     */
    public VMMInvalidSourceTableException(String msg) {
        super(msg);
    }

    public VMMInvalidSourceTableException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
