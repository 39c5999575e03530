/*
 * Stand-in for the KPI expression library's name parser (com.watchmark.common.expressions.kpi),
 * which is not available: only the vendor lookup the product calls, against wm_vendor.
 */
package com.watchmark.common.expressions.kpi;

import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class KPINameParser {
    /** The vendor of vendor-neutral KPIs; it has no wm_vendor row and the id 0. */
    private static final String NEUTRAL_VENDOR = "Neutral";

    private static final String FIND_VENDOR = "SELECT vendor_id FROM wm_vendor WHERE vendor_name = ?";

    private final Connection conn;

    public KPINameParser(Connection conn) {
        this.conn = conn;
    }

    /**
     * The wm_vendor id of a vendor; 0 for "Neutral" when no row names it.
     *
     * @throws LocalizedException for an unknown vendor or a failed query
     */
    public int findVendorId(String vendorName) throws LocalizedException {
        if (vendorName == null) {
            throw new LocalizedException("KPINameParser.findVendorId: no vendor name given");
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(FIND_VENDOR);
            stmt.setString(1, vendorName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            throw new LocalizedException("Unable to look up vendor " + vendorName + ": " + e.getMessage(), e);
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
        if (NEUTRAL_VENDOR.equals(vendorName)) {
            return 0;
        }
        throw new LocalizedException("Unknown vendor: " + vendorName);
    }
}
