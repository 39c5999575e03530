/*
 * Contract for the schema side of summaries: creating and dropping summary tables, checking that
 * they exist, and looking up, validating and defaulting tablespaces.
 */
package com.valvalia.pm.vmm.service.summary;

import com.valvalia.pm.vmm.service.summary.exceptions.VMMSummaryException;
import com.valvalia.pm.vmm.tablemapper.TableMapper;

import java.util.Collection;

/**
 * The summary provider's access to the database schema: the summary tables, their views and the
 * tablespaces.
 */
public interface SchemaItemDAO {
    /**
     * fields is a raw Collection, so the compiler does not check its element type.
     */
    public void createSummaryTable(SummaryDefinition definition, Collection fields, TableMapper tableMapper)
            throws VMMSummaryException;

    public void deleteSummaryTable(String name) throws VMMSummaryException;

    /**
     * One overload checks existence by definition and the other by table name.
     */
    public boolean summaryTableExists(SummaryDefinition definition) throws VMMSummaryException;

    public boolean summaryTableExists(String name) throws VMMSummaryException;

    public String retrieveTableSpace(String summary) throws VMMSummaryException;

    public boolean isValidTableSpace(String tablespace) throws VMMSummaryException;

    /**
     * Unlike the other methods, this one and isSchemaDropEnabled declare no checked exception.
     */
    public String getDefaultTableSpace();

    public boolean isSchemaDropEnabled();
}
