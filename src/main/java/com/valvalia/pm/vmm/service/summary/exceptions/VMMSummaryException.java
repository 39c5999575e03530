package com.valvalia.pm.vmm.service.summary.exceptions;

/**
 * Root of the summary provider's exceptions. It is unchecked: the summary code throws it from
 * methods that declare nothing.
 */
public class VMMSummaryException extends RuntimeException {
    /**
     * Without a message, getMessage() returns null.
     */
    public VMMSummaryException() {
        super();
    }

    /**
     * @param msg the detail message
     */
    public VMMSummaryException(String msg) {
        super(msg);
    }

    /**
     * @param msg the detail message
     * @param cause the failure behind it
     */
    public VMMSummaryException(String msg, Throwable cause) {
        // Keeps the failure behind it as the cause, so a logged stack trace shows both.
        super(msg, cause);
    }
}
