package com.valvalia.pm.vmm.ui;

/**
 * The dictionary importer could not be found, started, or reported a failure.
 */
public class RunDictionaryTaskException extends Exception {

    /**
     * Checked, unlike the summary exceptions, so every caller of the importer must handle the
     * failure.
     */
    private static final long serialVersionUID = 6080216925741925390L;

    public RunDictionaryTaskException(String message) {
        super(message);
    }

    public RunDictionaryTaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
