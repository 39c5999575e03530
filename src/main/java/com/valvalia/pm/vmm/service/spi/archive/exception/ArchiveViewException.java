package com.valvalia.pm.vmm.service.spi.archive.exception;

import com.valvalia.pm.vmm.exception.VMMException;

import java.sql.SQLException;

/**
 * The archive record of a tech pack's view cannot be written or read.
 */
public class ArchiveViewException extends VMMException {
    /**
     * The cause is the SQLException that the failed statement threw.
     */
    public ArchiveViewException(String message, SQLException cause) {
        super(message, cause);
    }
}
