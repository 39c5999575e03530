/*
 * Part of the Oracle database stand-in: the product's PL/SQL package pkg_tpdeploy (loader file
 * types and load tables, entity contexts, system variables, report templates), written in Java
 * over the schema in vmm_schema.sql.
 */
package dbstandin;

import java.sql.Connection;
import java.sql.SQLException;

public class PkgTpdeploy {

    /**
     * insert_file_type(name, frequency, description, entity, vendor, 0, 0, module, file
     * extension, generate loader, activate scenario, tp_id): a file type of the tech pack; an
     * existing one of that name is redefined.
     */
    public static void insert_file_type(Call c) throws SQLException {
        PkgSupport.update(c.conn, "DELETE FROM wml_file_type WHERE file_type = ?", c.get(1));
        PkgSupport.update(c.conn,
            "INSERT INTO wml_file_type (file_type, frequency, file_description, entity_name, vendor, option1, option2, "
            + "module_name, file_extension, generate_loader, activate_scenario, tp_id) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            c.get(1), c.get(2), c.get(3), c.get(4), c.get(5), c.getInt(6), c.getInt(7), c.get(8), c.get(9), c.get(10),
            c.get(11), c.getInt(12));
    }

    /** add_filetype_table_map(file type, table). */
    public static void add_filetype_table_map(Call c) throws SQLException {
        if (PkgSupport.queryString(c.conn, "SELECT file_type FROM wml_file_type_table WHERE file_type = ? AND table_name = ?",
            c.get(1), c.get(2)) == null) {
            PkgSupport.update(c.conn, "INSERT INTO wml_file_type_table (file_type, table_name) VALUES (?, ?)",
                c.get(1), c.get(2));
        }
    }

    /** The tech pack's file types and their table maps (delete_tables runs this). */
    static void deleteFileTypes(Connection conn, Integer tpId) throws SQLException {
        PkgSupport.update(conn,
            "DELETE FROM wml_file_type_table WHERE file_type IN (SELECT file_type FROM wml_file_type WHERE tp_id = ?)", tpId);
        PkgSupport.update(conn, "DELETE FROM wml_file_type WHERE tp_id = ?", tpId);
    }

    /** update_wml_load_tables(table, primary key, flag1 .. flag4): the loader's entry for the table. */
    public static void update_wml_load_tables(Call c) throws SQLException {
        PkgSupport.update(c.conn, "DELETE FROM wml_load_table WHERE table_name = ?", c.get(1));
        PkgSupport.update(c.conn,
            "INSERT INTO wml_load_table (table_name, primary_key, flag1, flag2, flag3, flag4) VALUES (?, ?, ?, ?, ?, ?)",
            c.get(1), c.get(2), c.get(3), c.get(4), c.get(5), c.get(6));
    }

    /**
     * create_entity_ctx(name, use): a context without discriminators, owned by the module being
     * installed; an existing one of that name only takes the new use.
     */
    public static void create_entity_ctx(Call c) throws SQLException {
        int updated = PkgSupport.update(c.conn,
            "UPDATE wmn_context SET context_use = ? WHERE context_name = ? AND tech_id IS NULL AND vendor_id IS NULL "
            + "AND subsys_id IS NULL AND qual_id IS NULL", c.get(2), c.get(1));
        if (updated == 0) {
            VmmTpNetworkPkg.insertContext(c.conn, c.getString(1), c.get(2), null, null, null, null);
        }
    }

    /** insert_system_variable(name, value): sets the variable. */
    public static void insert_system_variable(Call c) throws SQLException {
        PkgSupport.update(c.conn, "DELETE FROM wm_system_variable WHERE variable_name = ?", c.get(1));
        PkgSupport.update(c.conn, "INSERT INTO wm_system_variable (variable_name, variable_value) VALUES (?, ?)",
            c.get(1), c.get(2));
    }

    /** delete_system_variable(name). */
    public static void delete_system_variable(Call c) throws SQLException {
        PkgSupport.update(c.conn, "DELETE FROM wm_system_variable WHERE variable_name = ?", c.get(1));
    }

    /**
     * insert_report_template(entity, template, folder, description, category, type, criteria
     * field, user): an existing template of that name is redefined.
     */
    public static void insert_report_template(Call c) throws SQLException {
        PkgSupport.update(c.conn, "DELETE FROM wm_report_template WHERE template_name = ?", c.get(2));
        PkgSupport.update(c.conn,
            "INSERT INTO wm_report_template (entity_name, template_name, folder, description, category, template_type, "
            + "criteria_field, user_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            c.get(1), c.get(2), c.get(3), c.get(4), c.get(5), c.get(6), c.get(7), c.get(8));
    }

    /**
     * insert_report_template_field(template, focal entity, vendor, field, entity, ordinal, sort
     * order, shown, comment attribute): the template's field at that ordinal.
     */
    public static void insert_report_template_field(Call c) throws SQLException {
        PkgSupport.update(c.conn, "DELETE FROM wm_report_template_field WHERE template_name = ? AND ordinal = ?",
            c.get(1), c.getInt(6));
        PkgSupport.update(c.conn,
            "INSERT INTO wm_report_template_field (template_name, focal_entity, vendor_name, field_name, entity_name, "
            + "ordinal, sort_order, is_shown, comment_attr) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            c.get(1), c.get(2), c.get(3), c.get(4), c.get(5), c.getInt(6), c.getString(7), c.get(8), c.get(9));
    }
}
