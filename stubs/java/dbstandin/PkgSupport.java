/*
 * Part of the Oracle database stand-in: the plain JDBC helpers that the Java versions of the
 * product's PL/SQL packages (VmmTpInventoryPkg, VmmTpNetworkPkg, VmmTpDictionaryPkg,
 * PkgTpdeploy) share. Every statement runs on the caller's connection with bound values and
 * never commits.
 */
package dbstandin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

final class PkgSupport {

    private PkgSupport() {
    }

    static PreparedStatement prepare(Connection conn, String sql, Object... args) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    static int update(Connection conn, String sql, Object... args) throws SQLException {
        PreparedStatement ps = prepare(conn, sql, args);
        try {
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** The first column of every row, as Integers. */
    static List<Integer> queryInts(Connection conn, String sql, Object... args) throws SQLException {
        List<Integer> values = new ArrayList<Integer>();
        PreparedStatement ps = prepare(conn, sql, args);
        try {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int value = rs.getInt(1);
                values.add(rs.wasNull() ? null : Integer.valueOf(value));
            }
        } finally {
            ps.close();
        }
        return values;
    }

    /** Column 1 of the first row, or null when there is no row. */
    static Integer queryInt(Connection conn, String sql, Object... args) throws SQLException {
        List<Integer> values = queryInts(conn, sql, args);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Column 1 of the first row, or null when there is no row. */
    static String queryString(Connection conn, String sql, Object... args) throws SQLException {
        PreparedStatement ps = prepare(conn, sql, args);
        try {
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            ps.close();
        }
    }

    /** An open result set for a cursor OUT parameter; its statement closes with it. */
    static ResultSet cursor(Connection conn, String sql, Object... args) throws SQLException {
        PreparedStatement ps = prepare(conn, sql, args);
        ps.closeOnCompletion();
        return ps.executeQuery();
    }

    static int nextId(Connection conn, String sequence) throws SQLException {
        return queryInt(conn, "SELECT " + sequence + ".NEXTVAL FROM dual").intValue();
    }

    /**
     * The module being installed: the newest installed catalogue entry other than UDC, or null.
     * The procedures whose parameters name no tech pack (discriminators, contexts, links) record
     * what they create under it; the installer adds the catalogue entry first (MainDocumentParser).
     */
    static Integer currentTechPack(Connection conn) throws SQLException {
        return queryInt(conn, "SELECT MAX(tp_id) FROM vmm_catalog WHERE uninstalled_flag = 'N' AND tpmname <> 'UDC'");
    }

    static Integer entityId(Connection conn, String name) throws SQLException {
        if (name == null) {
            return null;
        }
        return queryInt(conn, "SELECT entity_id FROM wmn_entity WHERE UPPER(entity_name) = UPPER(?) ORDER BY entity_id", name);
    }

    static int requireEntityId(Connection conn, String name) throws SQLException {
        Integer id = entityId(conn, name);
        if (id == null) {
            throw new SQLException("unknown entity: " + name);
        }
        return id.intValue();
    }

    static Integer tableId(Connection conn, String name) throws SQLException {
        if (name == null) {
            return null;
        }
        return queryInt(conn, "SELECT table_id FROM wmd_dict_table WHERE table_name = UPPER(?)", name);
    }

    static int requireTableId(Connection conn, String name) throws SQLException {
        Integer id = tableId(conn, name);
        if (id == null) {
            throw new SQLException("unknown dictionary table: " + name);
        }
        return id.intValue();
    }

    /** The id of the field group with this short code (any case); null for a null code. */
    static Integer fieldGroupId(Connection conn, String shortName) throws SQLException {
        if (shortName == null) {
            return null;
        }
        Integer id = queryInt(conn, "SELECT field_group_id FROM wmd_field_group WHERE UPPER(field_group_short) = UPPER(?)", shortName);
        if (id == null) {
            throw new SQLException("unknown field group: " + shortName);
        }
        return id;
    }

    /** The vendor's id; null for a null name or one not in wm_vendor (Neutral is never stored). */
    static Integer vendorId(Connection conn, String name) throws SQLException {
        if (name == null) {
            return null;
        }
        return queryInt(conn, "SELECT vendor_id FROM wm_vendor WHERE vendor_name = ?", name);
    }

    /** "column = ?" for a value, "column IS NULL" for null; appends the value to args. */
    static String equalsOrNull(String column, Object value, List<Object> args) {
        if (value == null) {
            return column + " IS NULL";
        }
        args.add(value);
        return column + " = ?";
    }

    /** The text of a quoted SQL literal ('%x' gives %x, '' inside gives '); other text as is. */
    static String unquote(String literal) {
        if (literal != null && literal.length() >= 2 && literal.startsWith("'") && literal.endsWith("'")) {
            return literal.substring(1, literal.length() - 1).replace("''", "'");
        }
        return literal;
    }
}
