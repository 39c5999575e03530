package com.valvalia.pm.vmm.service.spi.archive.exception;

import com.valvalia.pm.vmm.exception.VMMException;

import java.sql.SQLException;

/**
 * The archive records of a tech pack cannot be read, brought up to date or deleted.
 */
public class ArchiveDetailsException extends VMMException {
    /**
     * The cause is the SQLException that the failed statement threw.
     */
    public ArchiveDetailsException(String message, SQLException cause) {
        super(message, cause);
    }
}
