/*
 * Part of the Oracle database stand-in: the product's PL/SQL package vmm_tp_inventory_pkg
 * (the tech-pack catalogue, module dependencies, and the field and column cursors of a
 * dictionary table), written in Java over the schema in vmm_schema.sql.
 */
package dbstandin;

import java.sql.SQLException;

public class VmmTpInventoryPkg {

    /**
     * Function add_vmm_catalog_entry(name, release, compatible release, vendor, vendor short
     * name, techpack, vendor version, version, technologies, subsystem, install time, last
     * update, drop file, customised flag, patch time, uninstalled flag): the new module id.
     */
    public static void add_vmm_catalog_entry(Call c) throws SQLException {
        int id = PkgSupport.nextId(c.conn, "vmm_catalog_seq");
        PkgSupport.update(c.conn,
            "INSERT INTO vmm_catalog (tp_id, tpmname, valvalia_release, valvalia_compatible_release, vendor, "
            + "vendor_short_name, techpack, tpmrelease, tpmversion, technologies, subsystem, install_time, "
            + "last_update, drop_file, customised_flag, patch_time, uninstalled_flag, patch_flag) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'N')",
            Integer.valueOf(id), c.get(2), c.get(3), c.get(4), c.get(5), c.get(6), c.get(7), c.get(8), c.get(9),
            c.get(10), c.get(11), c.getLong(12), c.getLong(13), c.get(14), c.get(15), c.getLong(16), c.get(17));
        c.setOut(1, Integer.valueOf(id));
    }

    /** add_required_tpm(tp_id, required tp_id, required release). */
    public static void add_required_tpm(Call c) throws SQLException {
        PkgSupport.update(c.conn, "INSERT INTO vmm_tp_dependency (tp_id, dep_tp_id, dep_tp_release) VALUES (?, ?, ?)",
            c.getInt(1), c.getInt(2), c.get(3));
    }

    /**
     * get_required_tpms(tp_id, OUT cursor): the modules this one requires, with the release it
     * asked for (the required module's own release when it asked for none).
     */
    public static void get_required_tpms(Call c) throws SQLException {
        c.setOut(2, PkgSupport.cursor(c.conn,
            "SELECT c.tp_id, c.tpmname, NVL(d.dep_tp_release, c.valvalia_release), c.valvalia_compatible_release "
            + "FROM vmm_tp_dependency d JOIN vmm_catalog c ON c.tp_id = d.dep_tp_id "
            + "WHERE d.tp_id = ? ORDER BY c.tp_id", c.getInt(1)));
    }

    /** get_dependent_tpms(tp_id, OUT cursor): the installed modules that require this one. */
    public static void get_dependent_tpms(Call c) throws SQLException {
        c.setOut(2, PkgSupport.cursor(c.conn,
            "SELECT c.tp_id, c.tpmname, c.valvalia_release, c.valvalia_compatible_release "
            + "FROM vmm_tp_dependency d JOIN vmm_catalog c ON c.tp_id = d.tp_id "
            + "WHERE d.dep_tp_id = ? AND c.uninstalled_flag <> 'Y' ORDER BY c.tp_id", c.getInt(1)));
    }

    /** uninstall_tpm(tp_id, release, time): the entry stays in the catalogue, flagged. */
    public static void uninstall_tpm(Call c) throws SQLException {
        PkgSupport.update(c.conn, "UPDATE vmm_catalog SET uninstalled_flag = 'Y', last_update = ? WHERE tp_id = ?",
            c.getLong(3), c.getInt(1));
    }

    /** patch_tpm(tp_id, version, time). */
    public static void patch_tpm(Call c) throws SQLException {
        PkgSupport.update(c.conn,
            "UPDATE vmm_catalog SET patch_flag = 'Y', patch_time = ?, last_update = ?, tpmversion = NVL(?, tpmversion) "
            + "WHERE tp_id = ?", c.getLong(3), c.getLong(3), c.get(2), c.getInt(1));
    }

    /** delete_tpm(tp_id): the catalogue entry and the dependencies it declared. */
    public static void delete_tpm(Call c) throws SQLException {
        Integer tpId = c.getInt(1);
        PkgSupport.update(c.conn, "DELETE FROM vmm_tp_dependency WHERE tp_id = ?", tpId);
        PkgSupport.update(c.conn, "DELETE FROM vmm_catalog WHERE tp_id = ?", tpId);
    }

    /**
     * get_table_fields(table, OUT cursor): one row per column field of the table, in the 26
     * positions DictionaryServiceImpl.hidrateDestinationSummaryPeg reads. The name (24) keeps its
     * leading '&'; the classifier (5) is not stored, the full name carries it.
     */
    public static void get_table_fields(Call c) throws SQLException {
        c.setOut(2, PkgSupport.cursor(c.conn,
            "SELECT t.table_name, fm.logical_column_name, fm.uuid, fd.field_id, CAST(NULL AS VARCHAR(100)), "
            + "fd.field_aggregator, fd.datasource_name, fd.datatype, fd.field_description, fd.field_access, "
            + "cd.data_precision, e.entity_name, fg.field_group_short, fm.tp_id, cd.min_value, cd.max_value, "
            + "cd.default_value, cd.field_order, cd.is_frozen, cd.is_read_only, cd.is_null_ok, cd.units, "
            + "v.vendor_name, dn.name, fd.report_header, fd.report_header2 "
            + "FROM wmd_dict_table t "
            + "JOIN wmd_col_def cd ON cd.table_id = t.table_id "
            + "JOIN wmd_field_def fd ON fd.field_id = cd.field_id " + PkgSupport.FIELD_JOINS
            + "WHERE t.table_name = UPPER(?) AND fd.field_type = 'C' "
            + "ORDER BY cd.field_order, fd.field_id", c.getString(1)));
    }

    /**
     * get_table_columns(table, OUT cursor): per column field of the table, the column name the
     * view shows, the physical column it reads, and the field id.
     */
    public static void get_table_columns(Call c) throws SQLException {
        c.setOut(2, PkgSupport.cursor(c.conn,
            "SELECT NVL(fm.logical_column_name, cd.column_name), NVL(fm.physical_column_name, cd.column_name), fd.field_id "
            + "FROM wmd_dict_table t "
            + "JOIN wmd_col_def cd ON cd.table_id = t.table_id "
            + "JOIN wmd_field_def fd ON fd.field_id = cd.field_id "
            + "LEFT JOIN vmm_tp_field_mapping fm ON fm.field_id = fd.field_id "
            + "WHERE t.table_name = UPPER(?) AND fd.field_type = 'C' ORDER BY fd.field_id", c.getString(1)));
    }
}
