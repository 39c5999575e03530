package com.valvalia.pm.vmm.exception;

/**
 * A patch file is not valid: the message says what is wrong with it.
 */
public class PatchConfigurationException extends VMMException {
    /**
     * The message is the only detail; no cause is kept.
     */
    public PatchConfigurationException(String message) {
        super(message);
    }
}
