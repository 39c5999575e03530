package com.valvalia.pm.vmm.service.spi.pm.exception;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.pm.model.ReportTemplateData;

import java.sql.SQLException;

/**
 * A report template cannot be added. The failed item is null where no single template failed.
 */
public class AddReportTemplateException extends VMMException {
    /**
     * A null failedItem gives the general message. The cause must be non-null because its message
     * is read.
     */
    public AddReportTemplateException(SQLException cause, ReportTemplateData failedItem) {
        super((failedItem == null ? "Unable to add report templates" : "Unable to add report template "
                + failedItem.getName()) + ": " + cause.getMessage(), cause);
    }
}
