package com.valvalia.pm.vmm.service.summary.exceptions;

/**
 * The KPI is in a summary already.
 */
public class VMMAlreadyExistingKPIException extends VMMSummaryException {
}
