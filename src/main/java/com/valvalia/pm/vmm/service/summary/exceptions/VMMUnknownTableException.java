package com.valvalia.pm.vmm.service.summary.exceptions;

/**
 * No table of that name is in the dictionary.
 */
public class VMMUnknownTableException extends VMMSummaryException {
    public VMMUnknownTableException(String msg) {
        super(msg);
    }

    /**
     * Used when the failure behind the unknown table should travel with it as the cause.
     */
    public VMMUnknownTableException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
