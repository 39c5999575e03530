package com.valvalia.pm.vmm.service.spi.dictionary.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.watchmark.common.expressions.WmDictionaryException;

/**
 * The expressions of the dictionary cannot be compiled.
 */
public class CompilationException extends VMMException {
    /**
     * At least one expression of the batch has an error; the errors themselves are in the log.
     */
    public CompilationException() {
        // No single WmDictionaryException carries the errors here, so the message only says that
        // some expression failed.
        super("Unable to compile the expressions: at least one expression of the batch has errors");
    }

    public CompilationException(WmDictionaryException cause) {
        // The cause is kept for its stack, and its message is repeated in this message.
        super("Unable to compile the expressions: " + cause.getMessage(), cause);
    }
}
