/*
 * Unchecked exception for Gomlet upgrades whose text comes either from a caller's message and
 * cause or from the logger's localise call on a message code, with that code kept for
 * getMessageCode.
 */
package com.valvalia.pm.vmm.exception;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;

public class GomletUpgradeException extends RuntimeException {
    private static CTLogger logger = LoggingManager.getLogger(GomletUpgradeException.class);
    /**
     * Stays 0 when the message-and-cause constructor is used, the same value as
     * MessageCodes.WARNING.
     */
    private int messageCode = 0;

    public GomletUpgradeException(String message, Exception e) {
        super(message, e);
    }

    public GomletUpgradeException(int messageCode, Object[] objects) {
        super(logger.localise(messageCode, objects));
        this.messageCode = messageCode;
    }

    public GomletUpgradeException(int messageCode) {
        super(logger.localise(messageCode, new String[]{}));
        this.messageCode = messageCode;
    }

    public int getMessageCode() {
        return messageCode;
    }
}
