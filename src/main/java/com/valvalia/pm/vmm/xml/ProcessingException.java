package com.valvalia.pm.vmm.xml;

/**
 * The XML of a module directory could not be processed. Unrelated to ModuleInstallException, which
 * callers catch separately.
 */
public class ProcessingException extends Exception {

    private static final long serialVersionUID = -2755418170436052128L;

    public ProcessingException() {
        super();
    }

    /**
     * The message is the cause's own message, so subclasses can show it after their context.
     */
    public ProcessingException(Exception cause) {
        // The cause must not be null, since its message is read here; a cause without a message
        // leaves this exception without one too.
        super(cause.getMessage(), cause);
    }
}
