package com.valvalia.pm.vmm.service.spi.dictionary.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FieldGroupData;

import java.sql.SQLException;

/**
 * A field group cannot be created.
 */
public class CreateFieldGroupException extends VMMException {
    public CreateFieldGroupException(SQLException cause, FieldGroupData failedItem) {
        super("Unable to create field group " + failedItem.getShortName() + ": " + cause.getMessage(), cause);
    }
}
