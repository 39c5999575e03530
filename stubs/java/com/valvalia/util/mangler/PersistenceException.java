/*
 * Stand-in for the column-name mangler library (com.valvalia.util.mangler), which is not
 * available: the failure to load or save the mangler's state.
 */
package com.valvalia.util.mangler;

public class PersistenceException extends Exception {
    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
