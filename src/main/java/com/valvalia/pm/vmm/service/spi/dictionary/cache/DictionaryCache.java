package com.valvalia.pm.vmm.service.spi.dictionary.cache;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.vmm.dbservice.JdbcTemplate;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the ids of dictionary items by name: entities, tables, technologies and vendors. The
 * lookups run as bound queries on the connection set with setConnection. Entity, technology and
 * vendor ids are looked up once per name and then kept, until the connection is set again. Table
 * ids are looked up every time, because a summary table's row is deleted and made again (with a
 * new id) while the same dictionary is in use.
 */
public class DictionaryCache {
    private static final CTLogger logger = LoggingManager.getLogger(DictionaryCache.class);

    private static final String GET_ENTITY_ID = "SELECT entity_id FROM wmn_entity WHERE entity_name = ?";
    /**
     * UPPER applies only to the bound name, so the name may be given in any case but must match
     * the stored name once upper-cased.
     */
    private static final String GET_TABLE_ID = "SELECT table_id FROM wmd_dict_table WHERE table_name = UPPER(?)";
    private static final String GET_TECHNOLOGY_ID = "SELECT tech_id FROM wmd_technology WHERE tech_name = ?";
    private static final String GET_VENDOR_ID = "SELECT vendor_id FROM wm_vendor WHERE vendor_name = ?";

    /**
     * This stays null until setConnection is called, and any lookup before then throws
     * NullPointerException.
     */
    private Connection conn = null;

    /** Entity name to Integer id */
    private Map entityIDs = new HashMap();

    /** Technology name to Integer id */
    private Map technologyIDs = new HashMap();

    /** Vendor name to Integer id */
    private Map vendorIDs = new HashMap();

    /**
     * The template's statements take no bound values, so the lookups use the connection set with
     * setConnection instead.
     */
    public DictionaryCache(JdbcTemplate jdbcTemplate) {
        super();
    }

    /**
     * Sets the connection the lookups run on and forgets the ids found so far.
     */
    public void setConnection(Connection connection) {
        this.conn = connection;
        // The ids are cleared with the connection, so ids read through one connection are never
        // returned for lookups on the next.
        entityIDs.clear();
        technologyIDs.clear();
        vendorIDs.clear();
    }

    /**
     * @throws SQLException if there is no entity of that name, or the lookup fails.
     */
    public int getEntityID(String entityName) throws SQLException {
        return getCachedID(entityIDs, GET_ENTITY_ID, "entity", entityName);
    }

    /**
     * @param tableName the table's name in any case.
     * @throws SQLException if there is no table of that name, or the lookup fails.
     */
    public int getTableID(String tableName) throws SQLException {
        return lookUpID(GET_TABLE_ID, "table", tableName);
    }

    /**
     * @throws SQLException if there is no technology of that name, or the lookup fails.
     */
    public int getTechnologyID(String technologyName) throws SQLException {
        return getCachedID(technologyIDs, GET_TECHNOLOGY_ID, "technology", technologyName);
    }

    /**
     * @throws SQLException if there is no vendor of that name, or the lookup fails.
     */
    public int getVendorID(String vendorName) throws SQLException {
        return getCachedID(vendorIDs, GET_VENDOR_ID, "vendor", vendorName);
    }

    private int getCachedID(Map ids, String sql, String kind, String name) throws SQLException {
        // Only ids that were found are stored. A failed lookup throws before the put, so a missing
        // name is queried again on the next call.
        Integer id = (Integer) ids.get(name);
        if (id == null) {
            id = Integer.valueOf(lookUpID(sql, kind, name));
            ids.put(name, id);
        }
        return id.intValue();
    }

    private int lookUpID(String sql, String kind, String name) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            // Only the first row is read. If a name matches several rows, the first row the
            // database returns gives the id.
            if (!rs.next()) {
                throw new SQLException("No " + kind + " named " + name + " in the dictionary");
            }
            int id = rs.getInt(1);
            // The debug level is checked first, so the message string is only built when it will
            // be logged.
            if (logger.isDebug4On()) {
                logger.debug4("lookUpID() " + kind + " " + name + " = " + id);
            }
            return id;
        } finally {
            // This runs on every path, including the throw for a missing name. rs, and stmt too,
            // may still be null if an earlier step threw.
            WmSqlUtil.close(rs, stmt);
        }
    }
}
