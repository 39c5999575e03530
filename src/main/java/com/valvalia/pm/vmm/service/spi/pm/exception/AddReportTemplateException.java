package com.valvalia.pm.vmm.service.spi.pm.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.pm.model.ReportTemplateData;

import java.sql.SQLException;

/**
 * A report template cannot be added.
 */
public class AddReportTemplateException extends VMMException {
    public AddReportTemplateException(SQLException cause, ReportTemplateData failedItem) {
        super("Unable to add report template " + failedItem.getName() + ": " + cause.getMessage(), cause);
    }
}
