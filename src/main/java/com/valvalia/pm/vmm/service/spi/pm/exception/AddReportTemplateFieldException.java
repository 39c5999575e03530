package com.valvalia.pm.vmm.service.spi.pm.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.pm.model.ReportTemplateFieldData;

import java.sql.SQLException;

/**
 * A field cannot be added to a report template. The failed item is null where no single field
 * failed.
 */
public class AddReportTemplateFieldException extends VMMException {
    /**
     * Names the field and its parent template, or gives the general message for null. The cause
     * must be non-null.
     */
    public AddReportTemplateFieldException(SQLException cause, ReportTemplateFieldData failedItem) {
        super((failedItem == null ? "Unable to add report template fields" : "Unable to add field " + failedItem.getField()
                + " to report template " + failedItem.getParentTemplate()) + ": " + cause.getMessage(), cause);
    }
}
