package com.valvalia.pm.vmm.service.spi.dictionary.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FileTypeData;

import java.sql.SQLException;

/**
 * A file type cannot be created. The failed item is null where no single file type failed.
 */
public class CreateFileTypeException extends VMMException {
    public CreateFileTypeException(SQLException cause, FileTypeData failedItem) {
        // The file type is named by getName, and a null failedItem gives the plural message. The
        // cause must not be null.
        super((failedItem == null ? "Unable to create file types" : "Unable to create file type " + failedItem.getName())
                + ": " + cause.getMessage(), cause);
    }
}
