package com.valvalia.pm.vmm.service.summary.impl;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ExpressionData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SummaryTableData;
import com.valvalia.pm.vmm.service.summary.DictionaryItemDAO;
import com.valvalia.pm.vmm.service.summary.KPIDefinition;
import com.valvalia.pm.vmm.service.summary.SchemaItemDAO;
import com.valvalia.pm.vmm.service.summary.SummaryDefinition;
import com.valvalia.pm.vmm.service.summary.TableDefinition;
import com.valvalia.pm.vmm.service.summary.VMMSummaryProvider;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMAlreadyExistingKPIException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMAlreadyExistingSummaryException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMInvalidSourceTableException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMInvalidTablespaceException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMKPINameAndUUIDMismatchException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMSummaryException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMUnknownKPIException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMUnknownSummaryException;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMUnknownTableException;
import com.valvalia.pm.vmm.tablemapper.TableMapper;
import com.valvalia.util.mangler.FieldNameMangler;
import com.valvalia.util.mangler.KPIColumnDesc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/** <p>This implementation of the VMMSummaryProvider uses the VMM dictionary
 * and schema DAOs to get access to the underlying data model.
 * It manages creation and deletion of summaries, their dictionary entries
 * and their physical tables.</p>
 */
public class VMMSummaryProviderImpl implements VMMSummaryProvider {

    /**
     The logger instance for output.
     */
    private final static CTLogger logger = LoggingManager.getLogger(VMMSummaryProviderImpl.class);

    /** Stores the reference to the dictionary DAO. */
    private DictionaryItemDAO dictionary = null;

    /** Stores the reference to the schema DAO. */
    private SchemaItemDAO schema = null;

    /**
     Creates a new provider.
     @param dictionaryDAO A non null DictionaryItemDAO instance to access
     the database from the VMM dictionary.
     @param schemaDAO A non null SchemaItemDAO instance to access
     the database schema.
     @throw IllegalArgumentException thrown if any of the specified parameters
     is null.
     */
    protected VMMSummaryProviderImpl (DictionaryItemDAO dictionaryDAO, SchemaItemDAO schemaDAO)
            throws IllegalArgumentException {

        // Both DAOs are checked here, so the methods below dereference dictionary and schema
        // without further checks.
        if (dictionaryDAO == null) {
            throw new IllegalArgumentException (
                    "cannot create VMMSummaryProvider object: the specified dictionaryDAO argument cannot be null");
        }
        if (schemaDAO == null) {
            throw new IllegalArgumentException (
                    "cannot create VMMSummaryProvider object: the specified schemaDAO argument cannot be null");
        }
        dictionary = dictionaryDAO;
        schema = schemaDAO;
    }

    /**
     Creates a new simple summary with the specified
     rate. The summary will contain the simple kpis of the source table.
     The kpi rate is the same as the summary rate.

     @param sourceTable The name of the table to summarize.
     @param targetRate The name of the target rate
     (e.g. "hourly", "Hour", "h" etc...).
     @param tablespace The name of the tablespace to use for the creation
     of the summary table (null for default).
     @throw VMMSummaryException thrown if no summary could be created.
     */
    public void createSummary (String sourceTable, String targetRate, String tablespace)
            throws VMMSummaryException {

        // call inner method with null table mapper
        createSummary (sourceTable, targetRate, tablespace, null /* tableMapper */);
    }

    /**
     Creates a new simple summary with the specified
     rate. The summary will contain the simple kpis of the source table.
     The kpi rate is the same as the summary rate.

     @param sourceTable The name of the table to summarize.
     @param targetRate The name of the target rate
     (e.g. "hourly", "Hour", "h" etc...).
     @param tablespace The name of the tablespace to use for the creation
     of the summary table (null for default).
     @param tableMapper the TableMapper object used to create the summary table
     physically. A NULL value is accepted.
     @throw VMMInvalidTablespaceException thrown if the tablespace is specified
     and is not valid.
     @throw VMMSummaryException thrown if no summary could be created.
     */
    public void createSummary (String sourceTable, String targetRate, String tablespace, TableMapper tableMapper)
            throws VMMInvalidTablespaceException, VMMSummaryException {
        // Empty strings are rejected the same way as null, before any dictionary or schema access.
        if (sourceTable == null || sourceTable.length() == 0) {
            throw new VMMSummaryException ("VMMSummaryProviderImpl.createSummary: missing sourceTable");
        }
        if (targetRate == null || targetRate.length() == 0) {
            throw new VMMSummaryException ("VMMSummaryProviderImpl.createSummary: missing targetRate");
        }
        // The definition is built first, so an unknown or invalid source table is reported before
        // any tablespace error.
        SummaryDefinition summaryDef = getNewSimpleSummaryDefinition (sourceTable, targetRate);
        // A non-empty tablespace replaces the one copied from the source table definition. A null
        // or empty value keeps the source's tablespace, and in that case isValidTableSpace is not
        // called.
        if (tablespace != null && tablespace.length() != 0) {
            if (!schema.isValidTableSpace (tablespace)) {
                throw new VMMInvalidTablespaceException (getClass () + "#createSummary: the specified summary "
                    + sourceTable + " has an invalid tablespace: " + tablespace);
            }
            summaryDef.setTablespace (tablespace);
        }
        // This overload makes no existence check. It writes the dictionary entry, then the simple
        // KPIs derived from it, and the physical table last.
        dictionary.insertSummaryDefinition (summaryDef);
        Collection kpis = dictionary.insertSimpleKPIs (summaryDef);
        schema.createSummaryTable (summaryDef, kpis, tableMapper);
    }

    /**
     Creates a new summary with the specified name and rate.
     The summary contains the specified kpis.

     @param summaryDef the definition of the summary to create.
     @param kpiDefs a Collection containing the KPIDefinition instances
     of all KPIs to insert. KPIs without a table get the name of the summary
     as their table.
     @throw VMMAlreadyExistingSummary thrown if the specified summary
     already exists.
     @throw VMMInvalidTablespaceException thrown if the summary
     tablespace is not valid.
     @throw VMMSummaryException thrown if the summary could not be created.
     */
    public void createSummary (SummaryDefinition summaryDef, Collection kpiDefs)
            throws VMMSummaryException, VMMAlreadyExistingSummaryException,
            VMMAlreadyExistingKPIException, VMMInvalidTablespaceException {

        // call inner method with null table mapper
        createSummary (summaryDef, kpiDefs, null /* tableMapper */);
    }

    /**
     Creates a new summary with the specified name and rate.
     The summary contains the specified kpis; kpis already used in an
     existing summary are removed from the specified collection and logged.

     @param summaryDef the definition of the summary to create.
     @param kpiDefs a Collection containing the KPIDefinition instances
     of all KPIs to insert. KPIs without a table get the name of the summary
     as their table.
     @param tableMapper the TableMapper object used to create the summary table
     physically. A NULL value is accepted.
     @throw VMMAlreadyExistingSummary thrown if the specified summary
     already exists.
     @throw VMMInvalidTablespaceException thrown if the summary
     tablespace is not valid.
     @throw VMMSummaryException thrown if the summary could not be created,
     e.g. when all specified kpis are already used in other summaries.
     */
    public void createSummary (SummaryDefinition summaryDef, Collection kpiDefs, TableMapper tableMapper)
            throws VMMSummaryException, VMMAlreadyExistingSummaryException,
            VMMAlreadyExistingKPIException, VMMInvalidTablespaceException {
        // check arguments
        if (summaryDef == null) {
            throw new VMMSummaryException (
                    getClass () + "#createSummary - the specified summaryDef value is null");
        }
        // A null or empty collection is rejected before any dictionary or schema call, so nothing
        // is written.
        if (kpiDefs == null || kpiDefs.size() == 0) {
            throw new VMMSummaryException (
                    getClass () + "#createSummary - the specified collection of kpis (columns) value " +
                    "cannot be empty (while creating summary: " + summaryDef.getName() + ")");
        }
        // do not create summary if it exists.
        if (summaryExists (summaryDef)) {
            // The existence check runs before the tablespace check, so an existing summary is
            // reported even if its tablespace is also invalid.
            throw new VMMAlreadyExistingSummaryException (
                    getClass () + "#createSummary - the summary already exists: " + summaryDef);
        }
        // Unlike the String overload, the tablespace is always checked here, even when it is null
        // or empty. isValidTableSpace alone decides what is accepted.
        if (!schema.isValidTableSpace (summaryDef.getTablespace ())) {
            throw new VMMInvalidTablespaceException (getClass () + "#createSummary: the specified summary "
                + summaryDef.getName () + " has an invalid tablespace: " + summaryDef.getTablespace ());
        }
        // get all kpi names and mangle them as a single list
        ArrayList kpiColumnDescList = new ArrayList();
        ArrayList kpiDefsList = new ArrayList ();
        Iterator it = kpiDefs.iterator ();
        KPIDefinition kpi = null;
        while (it.hasNext ()) {
            // Every element must be a KPIDefinition; anything else fails with ClassCastException
            // before the dictionary is changed.
            kpi = (KPIDefinition)it.next ();

            // kpi used in another summary, don't provision it again
            if (dictionary.kpiExists (kpi)) {
                logger.warn ("Removing KPI " + kpi.getFullName () + " from summary " + summaryDef.getName () + " " +
                        "Reason: kpi already used in existing summary");
                // This removes the KPI from the caller's own collection, so the caller sees a
                // smaller kpiDefs after the call. An unmodifiable collection fails here with
                // UnsupportedOperationException. Only the remaining elements are later inserted
                // and used to build the table.
                it.remove ();
            } else {
                // kpiDefsList and kpiColumnDescList are filled together, so index i in one matches
                // index i in the other. The alias loop below relies on this, so any change must
                // add to or skip both lists.
                kpiDefsList.add (kpi); // remember which kpis were added, in the order of the column descriptions
                // set the kpi table equal to the summary table if not set
                if (kpi.getTable () == null) {
                    // This changes the caller's KPI object. It must happen before insertKPI and
                    // createSummaryTable so that both see the summary as the KPI table.
                    kpi.setTable (summaryDef.getName ());
                }
                KPIColumnDesc kpiColumnDesc = new KPIColumnDesc ();
                kpiColumnDesc.setEntityName (kpi.getEntity ());
                kpiColumnDesc.setFullName (kpi.getFullName ());
                kpiColumnDescList.add (kpiColumnDesc);
            }
        }
        // no other kpi in list, throw exception and stop.
        if (kpiDefs.size () == 0) {
            throw new VMMSummaryException (getClass () + "#createSummary - cannot provision kpis for summary "
                    + summaryDef.getName () + ". Reason: kpis are used in other summaries - see logs for list of fields");
        }
        String context = summaryDef.getName ();
        // get kpi field name aliases
        KPIColumnDesc kpiColumns[] = (KPIColumnDesc[])kpiColumnDescList.toArray (
                new KPIColumnDesc[kpiColumnDescList.size ()]);
        // The mangling session opens before the mangler generates aliases. It closes only after
        // the dictionary inserts and the table creation, so all of these run inside one session
        // for this summary.
        dictionary.startManglingSession (summaryDef);
        // call the mangler to generate the column aliases
        FieldNameMangler mangler = dictionary.getFieldNameMangler ();
        // Aliases are generated once for the whole list, with the summary name as context. The
        // KPIs therefore get their column names before the dictionary and table steps below use
        // them.
        mangler.generateKPIColumnAliases (kpiColumns, context);
        for (int i = 0; i < kpiColumns.length; i++) {
            KPIDefinition kpiDef = (KPIDefinition)kpiDefsList.get (i);
            // assign the column name to the expression kpi
            if (kpiDef instanceof ExpressionData) {
                ((ExpressionData)kpiDef).setLogicalColumnNamne (kpiColumns[i].getAlias ());
            }
        }
        // insert summary definition into dictionary
        dictionary.insertSummaryDefinition (summaryDef);
        // mark complex kpis when inserted into dictionary
        boolean isComplex = (summaryDef.getSource () == null);
        // A summary without a source table is treated as complex, and that flag is passed for
        // every KPI inserted below.
        it = kpiDefs.iterator ();
        while (it.hasNext ()) {
            kpi = (KPIDefinition)it.next ();
            dictionary.insertKPI (kpi, isComplex);
        }
        // create the physical summary table
        schema.createSummaryTable (summaryDef, kpiDefs, tableMapper);
        dictionary.endManglingSession (summaryDef);
    }

    /**
     Deletes the summary with the specified name and rate.
     If the specified summary does not exist, the method call is ignored.

     @param name The name of the summary to delete (without the rate suffix).
     @param rate The summary rate (e.g. "hourly" or "h", etc.)
     @throw VMMSummaryException thrown if the summary cannot be deleted.
     */
    public void deleteSummary (String name, String rate)
            throws VMMUnknownSummaryException, VMMSummaryException {
        String summaryName = SummaryTableData.buildSummaryName (name, rate);
        // A summary may count as existing only because its table exists with schema drop enabled.
        // The dictionary delete is still called in that case, before the table is dropped.
        if (!summaryExists (summaryName, rate)) {
            if (logger.isDebug1On ()) {
                logger.debug1 ("summary name=" + summaryName + ", rate="
                    + rate + " won't be deleted because it doesnt exist in the vmm dictionary");
            }
            return;
        }
        dictionary.deleteSummaryDefinition (summaryName);
        schema.deleteSummaryTable (summaryName);
    }

    /**
     Deletes the UDC with the specified name from the summary with the specified name and rate.
     If the specified summary does not exist, the method call is ignored.

     @param name The name of the summary (without the rate suffix).
     @param rate The summary rate (e.g. "hourly" or "h", etc.)
     @param udcName The name of the UDC to delete.
     @throw VMMSummaryException thrown if the UDC cannot be deleted.
     */
    public void deleteSummaryUDC (String name, String rate, String udcName)
            throws VMMUnknownSummaryException, VMMSummaryException {

        String summaryName = SummaryTableData.buildSummaryName (name, rate);
        // A missing summary makes this a silent no-op, logged only when debug1 is on. The UDC is
        // removed from the dictionary only, and no table change is made here.
        if (!summaryExists (summaryName, rate)) {
            if (logger.isDebug1On ()) {
                logger.debug1 ("summary name=" + summaryName + ", rate="
                    + rate + " won't be deleted because it doesnt exist in the vmm dictionary");
            }
            return;
        }
        dictionary.deleteSummaryUDC (summaryName, udcName);
    }

    /**
     Gets/creates the kpi definitions for the specified summary.
     If the summary already exists, the method returns all kpis associated
     to the summary, otherwise it creates a new set of kpis (to use for
     creating the summary using the createSummary(kpis) methods).

     @param summaryDef The definition of the summary to retrieve/create the kpis for.
     @return Collection a collection of KPIDefinition object, possibly empty.
     @throw VMMUnknownSummaryException thrown if the summary does not exist and
     has no source table.
     @throw VMMSummaryException thrown if the summary kpis cannot be retrieved/created.
     */
    public Collection getKPIDefinitions (SummaryDefinition summaryDef) throws VMMSummaryException {
        if (summaryDef == null) {
            throw new VMMSummaryException (
                "VMMSummaryProviderPrototype.getKPIDefinitions - the specified summaryDef value is null");
        }
        Collection kpis = null;
        // an existing summary: retrieve its kpis
        if (summaryExists (summaryDef)) {
            kpis = dictionary.retrieveKPIs (summaryDef);
        }
        // a new summary.
        else {
            // complex summaries MUST exist.
            if (summaryDef.getSource () == null) {
                throw new VMMUnknownSummaryException (
                        "VMMSummaryProviderPrototype.getKPIDefinitions - the summary does not exist "
                        + "and it's not a simple table-to-table mapping summary: " + summaryDef);
            }
            // creating kpi collection representing the summary columns
            kpis = dictionary.createKPIs (summaryDef);
        }
        return kpis;
    }

    /**
     Retrieves the definition of a single kpi from the dictionary.

     @param entity The name of the entity the kpi is related to.
     @param fullyQualifiedName The fullyQualifiedName of the kpi.
     @return ExpressionData the KPI definition.
     @throw VMMSummaryException thrown if the definition for the specified kpi
     couldn't be retrieved.
     @throw VMMUnknownKPIException thrown if no kpi exists with the specified
     full name.
     */
    public ExpressionData getExistingKPIDefinition (String entity, String fullyQualifiedName)
            throws VMMUnknownKPIException, VMMSummaryException {
        if (entity == null || entity.length () == 0) {
            throw new VMMSummaryException (
                getClass () + "#getKPIDefinition - the specified entity cannot be null or empty");
        }
        if (fullyQualifiedName == null || fullyQualifiedName.length () == 0) {
            throw new VMMSummaryException (
                getClass () + "#getKPIDefinition - the specified fullyQualifiedName " +
                "cannot be null or empty");
        }
        ExpressionData def = null;
        // Any failure from the lookup becomes a VMMSummaryException. VMMUnknownKPIException is
        // raised only when the lookup returns null.
        try {
            def = dictionary.retrieveKPI (entity, fullyQualifiedName);
        }
        catch (Exception e) {
            String error = "unable to retrieve definition for kpi " + fullyQualifiedName + ". Reason: " + e.getMessage ();
            logger.debug4 (error, e);
            throw new VMMSummaryException (error, e);
        }
        if (def == null) {
            throw new VMMUnknownKPIException (
                getClass () + "#getKPIDefinition: no kpi was found with name="
                + fullyQualifiedName + ", entity=" + entity);
        }
        return def;
    }

    /**
     Gets the ExpressionData for the specified kpi name, entity and uuid.

     @param entity The name of the entity the kpi is related to.
     @param fullyQualifiedName the name of the kpi.
     @param uuid The uuid of the kpi.
     @throw VMMKPINameAndUUIDMismatchException thrown if no kpi matches
     the specified values.
     @throw VMMSummaryException thrown if an argument is null or empty.
     */
    public ExpressionData getExistingKPIDefinition (String entity, String fullyQualifiedName,
            String uuid)
        throws VMMUnknownKPIException, VMMSummaryException {
        if (entity == null || entity.length () == 0) {
            throw new VMMSummaryException (
                    getClass () + "#getExistingKPIDefinition - the specified entity cannot be null or empty");
        }
        if (fullyQualifiedName == null || fullyQualifiedName.length () == 0) {
            throw new VMMSummaryException (
                    getClass () + "#getExistingKPIDefinition - the specified fullyQualifiedName " +
                    "cannot be null or empty");
        }
        if (uuid == null || uuid.length () == 0) {
            throw new VMMSummaryException (
                    getClass () + "#getExistingKPIDefinition - the specified withRate cannot be null or empty");
        }
        // Unlike the two-argument overload, failures from this lookup are not wrapped, and a null
        // result is reported as a name and UUID mismatch.
        ExpressionData def = dictionary.retrieveKPI (entity, fullyQualifiedName, uuid);
        if (def == null) {
            throw new VMMKPINameAndUUIDMismatchException (
                    getClass () + "#getKPIDefinition: no kpi found for " +
                    "uuid=" + uuid + ", entity=" + entity + ", name=" + fullyQualifiedName);
        }
        return def;
    }

    /**
     Not supported: a kpi cannot be retrieved by its uuid alone.

     @param uuid The uuid of the kpi.
     @throw VMMSummaryException always thrown.
     */
    public KPIDefinition getExistingKPIDefinition (String uuid)
            throws VMMUnknownKPIException, VMMSummaryException {
        if (uuid == null || uuid.length () == 0) {
            throw new VMMSummaryException (
                    getClass () + "#getKPIDefinition - the specified uuid cannot be null or empty");
        }
        // After the argument check this method always throws, so callers must use an overload that
        // also takes an entity and name.
        throw new VMMSummaryException ("to be reimplemented (not enough information provided: field group needed to retrieve a single kpi");
    }

    /**
     Gets a new simple summary definition (typically for a table-to-table mapping).
     The primary key, entity, techPack and tablespace are taken from the
     definition of the source table.

     @param source The name of the source table to summarize.
     @param rate The name of the rate of the summary to create.
     @throw VMMUnknownTableException thrown if the specified source table
     does not exist in the dictionary.
     @throw VMMInvalidSourceTableException thrown if the specified source is invalid.
     @throw VMMSummaryException thrown if a new summary definition cannot be created.
     */
    public SummaryDefinition getNewSimpleSummaryDefinition (String source, String rate)
            throws VMMUnknownTableException, VMMInvalidSourceTableException, VMMSummaryException {
        if (source == null || source.length () == 0) {
            throw new VMMSummaryException (
                    "VMMSummaryProviderPrototype.getNewSummaryDefinition - the source table " +
                    "cannot null nor empty");
        }
        // Only null is rejected here. An empty rate reaches setSummaryType, whereas createSummary
        // rejects an empty rate earlier.
        if (rate == null) {
            throw new VMMSummaryException (
                    "VMMSummaryProviderPrototype.getNewSummaryDefinition - the specified rate value is null");
        }

        SummaryTableData def = new SummaryTableData ();
        try {
            def.setSummaryType (rate);
            def.setSource (source);
            TableDefinition data = dictionary.retrieveTableDefinition (def.getSource ());
            def.setPrimaryKey (data.getPrimaryKey ());
            def.setEntity (data.getEntity ());
            def.setPrimaryKeyLength (data.getPrimaryKeyLength ());
            def.setTechPack (data.getTechPack ());
            def.setTablespace (data.getTablespace ());
            // getSecondaryKeys uses def.getName(), so it runs after the rate and source have been
            // set on def.
            def.setSecondaryTableKeyData (dictionary.getSecondaryKeys (def.getSource (), def.getName ()));
            return def;
        }
        catch (VMMInvalidSourceTableException e) {
            String error = getClass () + "#getNewSimpleSummaryDefinition: " +
                    "Unable to return summary definition for source=" + source + ", rate=" + rate
                    + ". Reason: " + e.getMessage ();
            logger.debug4 (error, e);
            throw new VMMInvalidSourceTableException (error, e);
        }
        catch (VMMUnknownTableException e) {
            String error = getClass () + "#getNewSimpleSummaryDefinition: " +
                    "Unable to return summary definition for source=" + source + ", rate=" + rate
                    + ". Reason: " + e.getMessage ();
            logger.debug4 (error, e);
            throw new VMMUnknownTableException (error, e);
        }
        catch (Exception e) {
            String error = getClass () + "#getNewSimpleSummaryDefinition: " +
                    "Unable to return summary definition for source=" + source + ", rate=" + rate
                    + ". Reason: " + e.getMessage ();
            logger.debug4 (error, e);
            throw new VMMSummaryException (error, e);
        }
    }

    /** Gets a new user defined summary definition.
     The primary key and its length are retrieved using the entity name.
     The tablespace is the schema default one and the techPack is the user techPack.

     @param name The name of the summary.
     @param entity The name of the entity this summary belongs to (must exists).
     @param rate The name of the rate of the summary to create.
     @throw VMMSummaryException thrown if a new summary definition cannot be created.
     */
    public SummaryDefinition getNewUserDefinedSummaryDefinition (String name, String entity, String rate)
            throws VMMSummaryException {
        if (name == null || name.length () == 0) {
            throw new VMMSummaryException (
                    "VMMSummaryProviderPrototype.getNewSummaryDefinition - the specified name cannot be null " +
                    "nor empty");
        }
        if (entity == null || entity.length () == 0) {
            throw new VMMSummaryException (
                    "VMMSummaryProviderPrototype.getNewSummaryDefinition - the specified entity cannot be null " +
                    "nor empty");
        }
        // As in getNewSimpleSummaryDefinition, only null is rejected, despite what the message
        // says.
        if (rate == null) {
            throw new VMMSummaryException (
                    "VMMSummaryProviderPrototype.getNewSummaryDefinition - the specified rate cannot be null " +
                    "or empty");
        }

        SummaryTableData def = new SummaryTableData ();
        String primaryKey = null;
        // Only the name, primary key and key length lookups are wrapped. Failures from
        // getDefaultTableSpace or getUserTechPack below propagate unwrapped.
        try {
            def.setSummaryType (rate);
            def.setNameFromSource (name);
            primaryKey = dictionary.getPrimaryKey (entity);
            def.setPrimaryKeyLength (dictionary.retrieveTrafficTableEntityIDLength (entity));
        }
        catch (Exception e) {
            String errorMessage = getClass ()
                    + "#getNewUserDefinedSummaryDefinition: error while setting summary name: " + e.getMessage ();
            throw new VMMSummaryException (errorMessage, e);
        }
        def.setEntity (entity);
        def.setPrimaryKey (primaryKey);
        def.setTablespace (schema.getDefaultTableSpace ());
        def.setTechPack (dictionary.getUserTechPack ());

        return def;
    }

    /**
     Checks if the summary having the specified name and rate
     exists. The method returns true if a dictionary entry with the same
     name and rate exists, or if a summary table exists and schema drop is enabled.

     @param name The name of the summary (without rate suffix).
     @param rate The rate of the summary to check (any valid format of rate).
     @return boolean true if the specified summary exists.
     @throw VMMSummaryException thrown if the existence check cannot be performed.
     */
    public boolean summaryExists (String name, String rate) throws VMMSummaryException {
        if (name == null || name.length () == 0) {
            throw new VMMSummaryException (
                    getClass () + "#summaryExists - the specified summary name cannot be null");
        }
        if (rate == null || rate.length () == 0) {
            throw new VMMSummaryException (
                    getClass () + "#summaryExists - the specified summary rate cannot be null");
        }
        // The same name and rate always produce the same physical name as buildSummaryTableName.
        // The dictionary and the schema are both looked up with it.
        String summaryName = SummaryTableData.buildSummaryName (name, rate);
        boolean entryExists = dictionary.summaryExists (summaryName);
        boolean tableExists = schema.summaryTableExists (summaryName);
        // && binds tighter than ||, so this reads entryExists || (tableExists &&
        // isSchemaDropEnabled()). A dictionary entry alone is enough. A summary table with no
        // dictionary entry counts only when schema drop is enabled. Both lookups run every time,
        // because they are evaluated before this expression.
        boolean summaryExists = entryExists || tableExists && schema.isSchemaDropEnabled ();
        return summaryExists;
    }

    /**
     Checks if a summary having the specified name and frequency exists
     in the dictionary or in the schema.

     @param summary the summary to check
     @return boolean true if the specified summary exists
     */
    private boolean summaryExists (SummaryDefinition summary) {
        // summary must be non-null; the public callers check this before calling. The frequency
        // name serves as the rate.
        return summaryExists (summary.getName (), summary.getFrequency ().getName ());
    }

    /**
     Checks if the specified kpi exists in the dictionary.

     @param kpi The definition of the kpi.
     @return boolean True if the kpi exists.
     @throw VMMSummaryException thrown if the check cannot be performed.
     */
    public boolean kpiExists (KPIDefinition kpi) throws VMMSummaryException {
        if (kpi == null) {
            throw new VMMSummaryException (
                    getClass () + "#kpiExists - the specified kpi value is null");
        }
        return dictionary.kpiExists (kpi);
    }

    /**
     Retrieves the name of the source table of the specified summary.
     The method queries the dictionary.

     @param summary The name of the summary.
     @return String The name of the summary's source.
     @throw VMMSummaryException thrown if the source cannot be retrieved.
     */
    public String retrieveSourceTable (String summary) throws VMMSummaryException {
        return dictionary.retrieveSourceTable (summary);
    }

    /**
     Retrieves the tablespace used by the specified summary table.

     @param summary The name of the summary.
     @return String The name of the tablespace used.
     */
    public String retrieveTableSpace (String summary) throws VMMSummaryException {
        return schema.retrieveTableSpace (summary);
    }

    /**
     Retrieves all columns associated with the specified summary table.
     The method queries the dictionary using the specified tableName.

     @param tableName The name of the summary table.
     @return Map the columns of the summary table.
     @throw VMMSummaryException thrown if the columns cannot be retrieved.
     */
    public Map getSummaryColumns (String tableName) throws VMMSummaryException {
        try {
            // Every failure, checked or unchecked, is logged at debug4 and rethrown as
            // VMMSummaryException with the table name.
            return dictionary.getSummaryColumns (tableName);
        }
        catch (Exception e) {
            String errorMessage = getClass () + "#getSummaryColumns: error while getting columns " +
                    "for table: " + tableName + ". Reason: " + e.getMessage ();
            logger.debug4 (errorMessage, e);
            throw new VMMSummaryException (errorMessage, e);
        }
    }

    /**
     Builds the summary physical name from the summary base name and rate name.
     @param baseName the base name of the summary
     @param rate the name of the rate
     @return the summary table name
     */
    public String buildSummaryTableName (String baseName, String rate) {
        return SummaryTableData.buildSummaryName (baseName, rate);
    }

    /**
     Checks if the source table of the specified summary has at least one kpi
     mapped using the specified aggregator.

     @param summary must not be null.
     @param aggregator a valid, non-null aggregator name (e.g. "SUM").
     @return boolean true if the source table has a mapping using the specified
     aggregator.
     @throw VMMSummaryException thrown if the requested operation cannot be
     performed or if unexpected errors occur.
     */
    public boolean hasAggregator (SummaryDefinition summary, String aggregator) throws VMMSummaryException {
        if (summary == null) {
            throw new VMMSummaryException (getClass () +
                    "#validateSummaryAggregator: the specified summary cannot be null or empty");
        }
        // A complex summary has no source. A null source is then rejected by the table check with
        // a VMMSummaryException.
        return hasAggregator (summary.getSource (), aggregator);
    }

    /**
     Checks if the specified table has at least one kpi mapped using the specified
     aggregator.

     @param table must not be null or empty.
     @param aggregator a valid, non-null aggregator name (e.g. "SUM").
     @return boolean true if the table has a mapping using the specified
     aggregator.
     @throw VMMSummaryException thrown if the requested operation cannot be
     performed or if unexpected errors occur.
     */
    public boolean hasAggregator (String table, String aggregator) throws VMMSummaryException {
        if (table == null || table.length () == 0) {
            throw new VMMSummaryException (getClass () +
                    "#hasAggregator: the specified table cannot be null or empty");
        }
        if (aggregator == null || aggregator.length () == 0) {
            throw new VMMSummaryException (getClass () +
                    "#hasAggregator: the specified aggregator cannot be null or empty");
        }
        boolean hasAggregator = false;
        try {
            hasAggregator = dictionary.hasAggregationMethod (table, aggregator);
        }
        catch (VMMException e) {
            String errorMessage = "Unable to check aggregation method for table " + table + ", aggregator=" +
                    aggregator + ". Reason: " + e.getMessage ();
            logger.debug4 (errorMessage, e);
            throw new VMMSummaryException (errorMessage, e);
        }
        return hasAggregator;
    }

    /**
     Compiles the kpis in the dictionary.
     */
    public void compileExpressions () {
        try {
            dictionary.compileKPIs ();
        }
        catch (Exception e) {
            // compileExpressions declares no throws clause, so VMMSummaryException must be an
            // unchecked exception for this line to compile. This also means callers of the other
            // methods are not forced to handle it.
            String errorMessage = "Unable to compile expressions after summary creation:  " + e.getMessage ();
            logger.debug1 (errorMessage, e);
            throw new VMMSummaryException (errorMessage, e);
        }
    }
}
