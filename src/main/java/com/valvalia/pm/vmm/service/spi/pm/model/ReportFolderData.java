package com.valvalia.pm.vmm.service.spi.pm.model;

/**
 * A report folder of a tech pack. Report folders are not supported yet (PMServiceImpl refuses
 * them), so the type carries nothing.
 */
public class ReportFolderData {
}
