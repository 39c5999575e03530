/*
 * A checked exception whose constructors take a message, a message with a cause, or an
 * SQLException or PersistenceException as cause alone; then the cause's toString() becomes the
 * message.
 */
package com.valvalia.pm.vmm.exception;

import java.sql.SQLException;

import com.valvalia.util.mangler.PersistenceException;

/**
 * Root of the service-layer exceptions: checked, so every caller handles it.
 */
public class VMMException extends Exception {
    public VMMException() {
        super();
    }

    public VMMException(String message) {
        super(message);
    }

    public VMMException(String message, Exception cause) {
        super(message, cause);
    }

    public VMMException(SQLException cause) {
        super(cause);
    }

    public VMMException(PersistenceException cause) {
        super(cause);
    }
}
