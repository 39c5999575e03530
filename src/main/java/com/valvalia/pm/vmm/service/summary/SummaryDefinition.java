package com.valvalia.pm.vmm.service.summary;

import com.watchmark.common.expressions.kpi.Frequency;

/**
 * A summary table: its name, the table it summarises (null for a user-defined summary), the
 * frequency it summarises to and its tablespace.
 */
public interface SummaryDefinition {
    public String getName();

    public String getSource();

    public Frequency getFrequency();

    public String getTablespace();

    /**
     * This is the only setter, so the tablespace is the one value that can be changed through this
     * interface.
     */
    public void setTablespace(String tablespace);
}
