package com.valvalia.pm.vmm.service.summary.exceptions;

/**
 * Exception raised when a formula KPI is not valid for a summary.
 *
 */
public class VMMInvalidFormuaKPIForSummaryException extends VMMSummaryException {

    /**
     * @param msg the detail message
     */
    public VMMInvalidFormuaKPIForSummaryException(String msg) {
        // The message passes straight to VMMSummaryException, so callers catching that type also
        // receive this one.
        super(msg);
    }

}
