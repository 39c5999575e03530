/*
 * Looks up a data source's ruleset id with one parameterised query and wraps it in a
 * LoaderConfiguration; the statement and result set are closed on return, and the caller's
 * connection stays open.
 */
package com.valvalia.pm.vmm.lcm.dao;

import com.valvalia.pm.vmm.lcm.model.LoaderConfiguration;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads loader configurations from the lcm_loader_configuration table.
 */
public class LoaderConfigurationDAO {

    private static final String GET_LOADER_CONFIGURATION =
        "SELECT ruleset_id FROM lcm_loader_configuration WHERE datasource_name = ?";

    /**
     * @return the loader configuration of the data source, or null when it has none
     */
    public static LoaderConfiguration getLoaderConfiguration(Connection conn, String datasourceName)
            throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(GET_LOADER_CONFIGURATION);
        ResultSet rs = null;
        try {
            stmt.setString(1, datasourceName);
            rs = stmt.executeQuery();
            // An unknown data source gives null; if several rows match, only the first is read.
            if (!rs.next()) {
                return null;
            }
            // getInt returns 0 when ruleset_id is SQL NULL.
            return new LoaderConfiguration(datasourceName, rs.getInt(1));
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
    }
}
