/*
 * Stand-in for the KPI expression library's dictionary exception (com.watchmark.common.expressions),
 * which is not available: an unknown entity, aggregation or malformed calc source.
 */
package com.watchmark.common.expressions;

import com.watchmark.common.exception.LocalizedException;

public class WmDictionaryException extends LocalizedException {
    public WmDictionaryException(String message) {
        super(message);
    }

    public WmDictionaryException(String message, Throwable cause) {
        super(message, cause);
    }
}
