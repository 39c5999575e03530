package com.valvalia.pm.vmm.service.summary.impl;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.DictionaryServiceImpl;
import com.valvalia.pm.vmm.service.dictionary.TableManager;
import com.valvalia.pm.vmm.service.summary.VMMSummaryProvider;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMSummaryException;
import com.valvalia.vmm.dbservice.DBServiceManager;
import com.valvalia.vmm.dbservice.JdbcTemplate;
import com.valvalia.vmm.dbservice.impl.JdbcTemplateFactory;

import java.sql.Connection;

/**
 * Makes summary providers.
 */
public class VMMSummaryProviderFactory {
    private static final CTLogger logger = LoggingManager.getLogger(VMMSummaryProviderFactory.class);

    /**
     * Makes a provider in implicit mode: it works in the callers' transactions on the two given
     * connections and never commits. The dictionary entries go through a dictionary service on
     * dictionaryConn; the summary tables and their views are made on schemaConn, with the columns
     * named after the KPIs' UUIDs, and are never dropped (the schema DAO's defaults).
     *
     * @throws VMMSummaryException if the database metadata of schemaConn cannot be read.
     */
    public VMMSummaryProvider createInstanceForImplicitMode(Connection dictionaryConn, Connection schemaConn) {
        return createInstance(dictionaryConn, schemaConn, false);
    }

    /**
     * Makes a provider for a program that manages summaries itself: as in implicit mode it works
     * in the caller's transaction on the given connection and never commits, but deleting a
     * summary also drops its table and view.
     *
     * @throws VMMSummaryException if the database metadata of the connection cannot be read.
     */
    public VMMSummaryProvider createInstance(Connection connection) {
        // The same connection serves both the dictionary and the schema, so all their work shares
        // one transaction.
        return createInstance(connection, connection, true);
    }

    private VMMSummaryProvider createInstance(Connection dictionaryConn, Connection schemaConn,
            boolean enableSchemaDrop) {
        // One table manager goes to both the dictionary service and the schema DAO, so both work
        // from the same instance.
        TableManager tableManager = new TableManager(true, true);

        DictionaryServiceImpl dictionaryService =
                new DictionaryServiceImpl(tableManager, JdbcTemplateFactory.createTemplate(dictionaryConn), true);
        dictionaryService.setConnection(dictionaryConn);
        DictionaryItemDAOImpl dictionaryDAO = new DictionaryItemDAOImpl();
        dictionaryDAO.setDictionaryService(dictionaryService);

        DBServiceManager dbServiceManager = null;
        try {
            // The schema connection comes first and the dictionary connection second. Its checked
            // VMMException is rethrown unchecked, so the public methods declare nothing.
            dbServiceManager = new DBServiceManager(schemaConn, dictionaryConn, true);
        } catch (VMMException e) {
            String error = "Unable to create the summary provider: " + e.getMessage();
            logger.debug4(error, e);
            throw new VMMSummaryException(error, e);
        }
        JdbcTemplate schemaTemplate = JdbcTemplateFactory.createTemplate(schemaConn);
        SchemaItemDAOImpl schemaDAO = new SchemaItemDAOImpl();
        schemaDAO.setConnection(schemaConn);
        schemaDAO.setJdbcTemplate(schemaTemplate);
        schemaDAO.setTableManager(tableManager);
        schemaDAO.setDBServiceManager(dbServiceManager);
        // This is false only in implicit mode, so tables made there outlive their deleted
        // summaries.
        schemaDAO.setEnableSchemaDrop(enableSchemaDrop);

        return new VMMSummaryProviderImpl(dictionaryDAO, schemaDAO);
    }
}
