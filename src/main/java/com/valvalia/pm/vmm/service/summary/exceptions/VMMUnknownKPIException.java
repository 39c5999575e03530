package com.valvalia.pm.vmm.service.summary.exceptions;

/**
 * No KPI of that name is in the dictionary.
 */
public class VMMUnknownKPIException extends VMMSummaryException {
    /**
     * Unchecked, like every summary exception; it carries only a message, never a cause.
     */
    public VMMUnknownKPIException(String msg) {
        super(msg);
    }
}
