package com.valvalia.pm.vmm.service.spi.dictionary.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FieldGroupData;

import java.sql.SQLException;

/**
 * A field group cannot be created. The failed item is null where no single group failed.
 */
public class CreateFieldGroupException extends VMMException {
    public CreateFieldGroupException(SQLException cause, FieldGroupData failedItem) {
        // The group is named by its short name. The cause must not be null, because its message is
        // read here.
        super((failedItem == null ? "Unable to create field groups" : "Unable to create field group "
                + failedItem.getShortName()) + ": " + cause.getMessage(), cause);
    }
}
