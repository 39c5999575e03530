package com.valvalia.pm.vmm.service.summary.exceptions;

/**
 * The KPI of that name has another UUID.
 */
public class VMMKPINameAndUUIDMismatchException extends VMMSummaryException {
    /**
     * Unchecked, like every summary exception; it carries only a message, never a cause.
     */
    public VMMKPINameAndUUIDMismatchException(String msg) {
        super(msg);
    }
}
