package com.valvalia.pm.vmm.xml;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.InventoryServiceImpl;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleIdentifier;
import com.valvalia.pm.vmm.ui.VMMConfig;
import com.valvalia.pm.vmm.xml.parser.MainDocumentParser;
import com.valvalia.pm.vmm.xml.parser.NEDocumentParser;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.util.WmSqlUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdom.Document;

/**
 * The built-in SYSTEM module, installed once per database when the hierarchy is not in NC mode.
 * Its XML is a resource beside this class (system/main.xml, plus any entity dictionary it names)
 * and goes through the same parsers as a tech pack: it brings the Generic technology that the
 * standard expressions are mapped to, and the SYSTEM entity, whose entity table holds one row,
 * the system instance named by VMMConfig.
 */
public class SystemModule {

    private static final CTLogger logger = LoggingManager.getLogger(SystemModule.class);

    /**
     * Name of the module in the catalogue, and of its entity.
     */
    public static final String NAME = "SYSTEM";

    private static final String RESOURCE_DIR = "system/";

    /**
     * Gives the entity table and its key column as the dictionary records them; only the first row
     * is used.
     */
    private static final String GET_ENTITY_TABLE =
        "SELECT entity_table, fdn_attr FROM wmn_entity WHERE entity_name = ?";

    private final Connection conn;

    public SystemModule(Connection conn) {
        this.conn = conn;
    }

    /**
     * @return true when the catalogue has the SYSTEM module
     */
    public boolean isSystemInstalled() throws VMMException {
        InventoryServiceImpl inventoryService = new InventoryServiceImpl();
        inventoryService.setConnection(conn);
        // The identifier carries the module name alone, with null for its other two parts.
        return inventoryService.isTPMInstalled(new TPModuleIdentifier(NAME, null, null));
    }

    /**
     * Parses the module's main.xml and then its entity dictionaries. Tables are left to the
     * caller's table manager; nothing is committed.
     */
    public void applyModule(MainDocumentParser mainParser, NEDocumentParser neParser)
            throws VMMException, LocalizedException, ModuleInstallException {
        logger.debug1("applying the " + NAME + " module");
        // main.xml must be parsed first: the list of entity dictionaries is taken from the main
        // parser afterwards.
        mainParser.parse(load("main.xml"), false);
        String[] files = mainParser.getNEFileList();
        for (int i = 0; i < files.length; i++) {
            // Each dictionary name is looked up under system/ beside main.xml; a missing one fails
            // the install with the SYSTEM name.
            neParser.parse(load(files[i]), false);
        }
    }

    /**
     * Adds the system instance to the entity table of the SYSTEM entity, unless it is there, and
     * commits. The entity table and its key column are those the dictionary records for the
     * entity.
     */
    public void updateInstanceTables() throws SQLException, VMMException {
        String table = null;
        String key = null;
        PreparedStatement stmt = conn.prepareStatement(GET_ENTITY_TABLE);
        ResultSet rs = null;
        try {
            stmt.setString(1, NAME);
            rs = stmt.executeQuery();
            if (rs.next()) {
                table = rs.getString(1);
                key = rs.getString(2);
            }
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
        // No row for the entity, or a null column, stops here before any SQL is built from these
        // names.
        if (table == null || key == null) {
            throw new VMMException("The " + NAME + " entity has no entity table with a key");
        }
        String instance = VMMConfig.getInstance().getSystemInstance();
        // Table and column names cannot be bound parameters, so they are concatenated from the
        // dictionary values; only the instance value is bound.
        stmt = conn.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE " + key + " = ?");
        int count;
        rs = null;
        try {
            stmt.setString(1, instance);
            rs = stmt.executeQuery();
            // COUNT(*) always returns exactly one row, so the result of next() is not checked.
            rs.next();
            count = rs.getInt(1);
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
        // Skipping the insert when the row is already there lets this method run again without
        // adding a duplicate.
        if (count == 0) {
            stmt = conn.prepareStatement("INSERT INTO " + table + " (" + key + ") VALUES (?)");
            try {
                stmt.setString(1, instance);
                stmt.executeUpdate();
            } finally {
                WmSqlUtil.close(stmt);
            }
            logger.debug1("system instance " + instance + " added to " + table);
        }
        // Runs even when nothing was inserted, and commits whatever else is pending on this
        // connection too.
        conn.commit();
    }

    private Document load(String name) throws ModuleInstallException {
        // Resolved relative to this class's package, so the system/ directory must sit in the same
        // package path.
        InputStream in = SystemModule.class.getResourceAsStream(RESOURCE_DIR + name);
        if (in == null) {
            throw new ModuleInstallException("Missing resource " + RESOURCE_DIR + name + " of the " + NAME + " module", NAME);
        }
        try {
            try {
                // Uses the shared builder, so DTDs and external entities named by the resource are
                // not fetched either.
                return XMLFileLoader.newBuilder().build(in);
            } finally {
                // Closes the stream whether or not parsing succeeded; a failure to close is caught
                // below like a parse failure.
                in.close();
            }
        } catch (Exception e) {
            throw new ModuleInstallException("Cannot read " + RESOURCE_DIR + name + " of the " + NAME + " module: " + e.getMessage(), NAME);
        }
    }
}
