package com.valvalia.pm.vmm.service.summary.exceptions;

/**
 * The logical column name of a KPI cannot be built.
 */
public class VMMInvalidKPILogicalNameException extends VMMSummaryException {
}
