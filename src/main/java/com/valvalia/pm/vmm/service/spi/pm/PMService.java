/*
 * Contract for adding a tech pack's report templates, report folders and template fields. Each is
 * added in one batch call that takes an array and declares its own exception type.
 */
package com.valvalia.pm.vmm.service.spi.pm;

import com.valvalia.pm.vmm.service.spi.pm.exception.AddReportFolderException;
import com.valvalia.pm.vmm.service.spi.pm.exception.AddReportTemplateException;
import com.valvalia.pm.vmm.service.spi.pm.exception.AddReportTemplateFieldException;
import com.valvalia.pm.vmm.service.spi.pm.model.ReportFolderData;
import com.valvalia.pm.vmm.service.spi.pm.model.ReportTemplateData;
import com.valvalia.pm.vmm.service.spi.pm.model.ReportTemplateFieldData;

/**
 * Adds the report templates, their fields and their folders of a tech pack.
 */
public interface PMService {
    /**
     * The exception carries the template that failed, or null when the batch as a whole failed.
     */
    public void addReportTemplate(ReportTemplateData[] data) throws AddReportTemplateException;

    public void addReportFolder(ReportFolderData[] data) throws AddReportFolderException;

    /**
     * The exception message names the field and its parent template.
     */
    public void addReportTemplateField(ReportTemplateFieldData[] data) throws AddReportTemplateFieldException;
}
