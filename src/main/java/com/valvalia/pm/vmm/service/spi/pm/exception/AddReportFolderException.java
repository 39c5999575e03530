package com.valvalia.pm.vmm.service.spi.pm.exception;

import com.valvalia.pm.vmm.exception.VMMException;

/**
 * A report folder cannot be added.
 */
public class AddReportFolderException extends VMMException {
}
