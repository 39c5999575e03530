/*
 * Contract for the KPI summary lifecycle: building summary definitions, creating summaries from a
 * source table or from KPI definitions, deleting them, and querying KPIs, source tables,
 * tablespaces, columns and aggregators. Every method except buildSummaryTableName and
 * compileExpressions declares VMMSummaryException, and some add narrower subclasses such as
 * VMMAlreadyExistingKPIException or VMMInvalidSourceTableException. Several operations come as
 * overloads that add a TableMapper or a uuid.
 */
package com.valvalia.pm.vmm.service.summary;

import com.valvalia.pm.vmm.service.spi.dictionary.model.ExpressionData;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMAlreadyExistingKPIException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMAlreadyExistingSummaryException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMInvalidSourceTableException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMInvalidTablespaceException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMSummaryException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMUnknownKPIException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMUnknownSummaryException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMUnknownTableException;
import com.valvalia.pm.vmm.tablemapper.TableMapper;

import java.util.Collection;
import java.util.Map;

/**
 * Creates, deletes and queries KPI summaries: their dictionary entries and their tables. A rate is
 * named as the summary code takes it (for example "daily" or "d").
 */
public interface VMMSummaryProvider {
    /**
     * Creates the summary of the source table's simple KPIs at the rate, in the tablespace (null
     * for the default one).
     */
    public void createSummary(String sourceTable, String targetRate, String tablespace)
            throws VMMSummaryException;

    /**
     * Takes the same arguments as the three-argument form plus a TableMapper, and also declares
     * VMMInvalidTablespaceException.
     */
    public void createSummary(String sourceTable, String targetRate, String tablespace, TableMapper tableMapper)
            throws VMMInvalidTablespaceException, VMMSummaryException;

    /**
     * Creates the summary of the given KPI definitions.
     */
    public void createSummary(SummaryDefinition summaryDef, Collection kpiDefs)
            throws VMMSummaryException, VMMAlreadyExistingSummaryException,
            VMMAlreadyExistingKPIException, VMMInvalidTablespaceException;

    /**
     * Adds a TableMapper to the two-argument form. kpiDefs is a raw Collection, so the compiler
     * does not check its element type.
     */
    public void createSummary(SummaryDefinition summaryDef, Collection kpiDefs, TableMapper tableMapper)
            throws VMMSummaryException, VMMAlreadyExistingSummaryException,
            VMMAlreadyExistingKPIException, VMMInvalidTablespaceException;

    /**
     * A summary is identified by its name together with its rate, as in summaryExists.
     */
    public void deleteSummary(String name, String rate) throws VMMUnknownSummaryException, VMMSummaryException;

    /**
     * Takes a udcName on top of the name and rate that deleteSummary uses, and declares the same
     * exceptions.
     */
    public void deleteSummaryUDC(String name, String rate, String udcName)
            throws VMMUnknownSummaryException, VMMSummaryException;

    /**
     * Returns a raw Collection whose element type is not fixed by this signature.
     */
    public Collection getKPIDefinitions(SummaryDefinition summaryDef) throws VMMSummaryException;

    /**
     * Looks up a KPI by entity and fully qualified name and returns ExpressionData. The next
     * overload adds a uuid, and the uuid-only form returns a KPIDefinition instead.
     */
    public ExpressionData getExistingKPIDefinition(String entity, String fullyQualifiedName)
            throws VMMUnknownKPIException, VMMSummaryException;

    public ExpressionData getExistingKPIDefinition(String entity, String fullyQualifiedName, String uuid)
            throws VMMUnknownKPIException, VMMSummaryException;

    public KPIDefinition getExistingKPIDefinition(String uuid) throws VMMUnknownKPIException, VMMSummaryException;

    /**
     * Builds a definition for a simple summary of an existing table, declaring separate exceptions
     * for a table that is unknown and one that cannot be a source.
     */
    public SummaryDefinition getNewSimpleSummaryDefinition(String source, String rate)
            throws VMMUnknownTableException, VMMInvalidSourceTableException, VMMSummaryException;

    /**
     * Builds a user-defined definition from a name, entity and rate; per SummaryDefinition, the
     * source of such a summary is null.
     */
    public SummaryDefinition getNewUserDefinedSummaryDefinition(String name, String entity, String rate)
            throws VMMSummaryException;

    public boolean summaryExists(String name, String rate) throws VMMSummaryException;

    public boolean kpiExists(KPIDefinition kpi) throws VMMSummaryException;

    public String retrieveSourceTable(String summary) throws VMMSummaryException;

    public String retrieveTableSpace(String summary) throws VMMSummaryException;

    /**
     * Returns a raw Map whose key and value types are not fixed by this signature.
     */
    public Map getSummaryColumns(String tableName) throws VMMSummaryException;

    /**
     * Unlike the lookups around it, this method declares no checked exception.
     */
    public String buildSummaryTableName(String baseName, String rate);

    /**
     * One overload takes a definition and the other a table name; both answer the same aggregator
     * question.
     */
    public boolean hasAggregator(SummaryDefinition summary, String aggregator) throws VMMSummaryException;

    public boolean hasAggregator(String table, String aggregator) throws VMMSummaryException;

    /**
     * Takes no arguments, returns nothing and declares no checked exception.
     */
    public void compileExpressions();
}
