package com.valvalia.pm.vmm.service.summary.exceptions;

/**
 * The tablespace does not exist.
 */
public class VMMInvalidTablespaceException extends VMMSummaryException {
    /**
     * Unchecked, like every summary exception; it carries only a message, never a cause.
     */
    public VMMInvalidTablespaceException(String msg) {
        super(msg);
    }
}
