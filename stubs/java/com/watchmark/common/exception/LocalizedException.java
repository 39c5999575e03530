/*
 * Stand-in for the platform's localised checked exception (com.watchmark.common.exception),
 * which is not available.
 */
package com.watchmark.common.exception;

public class LocalizedException extends Exception {
    public LocalizedException(String message) {
        super(message);
    }

    public LocalizedException(String message, Throwable cause) {
        super(message, cause);
    }
}
