package com.valvalia.pm.vmm.service.spi.dictionary.exception;

import com.valvalia.pm.vmm.exception.VMMException;

/**
 * The analysis of the database objects after a dictionary change failed.
 */
public class DBAnalysisException extends VMMException {
}
