package com.valvalia.pm.vmm.service.summary.exceptions;

/**
 * No summary of that name is in the dictionary.
 */
public class VMMUnknownSummaryException extends VMMSummaryException {
    /**
     * Unchecked, like every summary exception; it carries only a message, never a cause.
     */
    public VMMUnknownSummaryException(String msg) {
        super(msg);
    }
}
