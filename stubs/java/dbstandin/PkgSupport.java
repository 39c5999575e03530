/*
 * Part of the Oracle database stand-in: the plain JDBC helpers that the Java versions of the
 * product's PL/SQL packages (VmmTpInventoryPkg, VmmTpNetworkPkg, VmmTpDictionaryPkg,
 * PkgTpdeploy, ...) and the connection wrapper share. Every statement runs on the given
 * connection with bound values and never commits.
 */
package dbstandin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PkgSupport {

    /** Joins a field definition (fd) to its name (dn), entity (e), owner (fm), group (fg) and vendor (v). */
    static final String FIELD_JOINS = "JOIN wmd_dict_name dn ON dn.field_id = fd.field_id "
        + "JOIN wmn_entity e ON e.entity_id = fd.entity_id "
        + "LEFT JOIN vmm_tp_field_mapping fm ON fm.field_id = fd.field_id "
        + "LEFT JOIN wmd_field_group fg ON fg.field_group_id = fd.field_group_id "
        + "LEFT JOIN wm_vendor v ON v.vendor_id = fd.vendor_id ";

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
     * Records what the module being installed added where the procedure names no tech pack
     * (technologies, contexts, links): runs insert with that module's tp_id as its first value.
     * The module is the newest installed catalogue entry other than UDC (the installer adds the
     * catalogue entry first, MainDocumentParser); without one nothing is recorded.
     */
    static void recordForCurrentTechPack(Connection conn, String insert, Object... values) throws SQLException {
        Integer tpId = queryInt(conn, "SELECT MAX(tp_id) FROM vmm_catalog WHERE uninstalled_flag = 'N' AND tpmname <> 'UDC'");
        if (tpId != null) {
            List<Object> args = new ArrayList<Object>();
            args.add(tpId);
            args.addAll(Arrays.asList(values));
            update(conn, insert, args.toArray());
        }
    }

    /** The id a lookup by name gave: null for a null name, an error for a name it did not find. */
    static Integer require(Integer id, String what, String name) throws SQLException {
        if (id == null && name != null) {
            throw new SQLException("unknown " + what + ": " + name);
        }
        return id;
    }

    static Integer entityId(Connection conn, String name) throws SQLException {
        return queryInt(conn, "SELECT entity_id FROM wmn_entity WHERE UPPER(entity_name) = UPPER(?) ORDER BY entity_id", name);
    }

    static Integer requireEntityId(Connection conn, String name) throws SQLException {
        return require(entityId(conn, name), "entity", name);
    }

    static Integer tableId(Connection conn, String name) throws SQLException {
        return queryInt(conn, "SELECT table_id FROM wmd_dict_table WHERE table_name = UPPER(?)", name);
    }

    static Integer requireTableId(Connection conn, String name) throws SQLException {
        return require(tableId(conn, name), "dictionary table", name);
    }

    /** The id of the field group with this short code (any case); null for a null code, an error for an unknown one. */
    static Integer fieldGroupId(Connection conn, String shortName) throws SQLException {
        return require(queryInt(conn, "SELECT field_group_id FROM wmd_field_group WHERE UPPER(field_group_short) = UPPER(?)",
            shortName), "field group", shortName);
    }

    /** The id of a technology (table wmd_technology, prefix tech), vendor, subsystem or qualifier by name, or null. */
    static Integer descriminatorId(Connection conn, String table, String prefix, String name) throws SQLException {
        return queryInt(conn, "SELECT " + prefix + "_id FROM " + table + " WHERE " + prefix + "_name = ?", name);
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
