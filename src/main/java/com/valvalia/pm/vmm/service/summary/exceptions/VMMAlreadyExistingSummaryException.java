package com.valvalia.pm.vmm.service.summary.exceptions;

/**
 * A summary of that name exists already.
 */
public class VMMAlreadyExistingSummaryException extends VMMSummaryException {
    /**
     * No cause is kept, so the message alone must describe the conflict.
     */
    public VMMAlreadyExistingSummaryException(String msg) {
        super(msg);
    }
}
