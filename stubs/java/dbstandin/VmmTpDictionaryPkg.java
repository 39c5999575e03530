/*
 * Part of the Oracle database stand-in: the product's PL/SQL package vmm_tp_dictionary_pkg
 * (field groups, dictionary tables and summary tables, column and expression fields, secondary
 * keys, technology links, discriminators, the deletes and the KPI cursors), written in Java
 * over the schema in vmm_schema.sql. Ownership by tech pack lives in the vmm_tp_*_mapping
 * tables, so each delete removes what the matching inserts wrote for that tech pack or table.
 */
package dbstandin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VmmTpDictionaryPkg {

    /**
     * The 18 columns DictionaryServiceImpl.hidrateExpression/hidrateColumn read: 1 column name,
     * 2 uuid, 3 field id, 4 classifier (not stored: the full name carries it), 5 aggregator,
     * 6 data source, 7 data type, 8 description, 9 emit flag (field access), 10 entity, 11 group,
     * 12 tech pack, 13 vendor, 14 full name without the column '&', 15 calculation, 16 header,
     * 17 header2, 18 field type.
     */
    private static final String KPI_SELECT =
        "SELECT fm.logical_column_name, fm.uuid, fd.field_id, CAST(NULL AS VARCHAR(100)), fd.field_aggregator, "
        + "fd.datasource_name, fd.datatype, fd.field_description, fd.field_access, e.entity_name, "
        + "fg.field_group_short, fm.tp_id, v.vendor_name, "
        + "CASE WHEN SUBSTR(dn.name, 1, 1) = '&' THEN SUBSTR(dn.name, 2) ELSE dn.name END, "
        + "fd.calc_source, fd.report_header, fd.report_header2, fd.field_type "
        + "FROM wmd_field_def fd " + PkgSupport.FIELD_JOINS;

    // ---------------------------------------------------------------- field groups and tables

    /** insert_field_group_definition(short name, name): added when the short code is new. */
    public static void insert_field_group_definition(Call c) throws SQLException {
        Integer id = PkgSupport.queryInt(c.conn,
            "SELECT field_group_id FROM wmd_field_group WHERE UPPER(field_group_short) = UPPER(?)", c.get(1));
        if (id == null) {
            PkgSupport.update(c.conn,
                "INSERT INTO wmd_field_group (field_group_id, field_group_short, field_group_name) VALUES (?, ?, ?)",
                Integer.valueOf(PkgSupport.nextId(c.conn, "wmd_field_group_seq")), c.get(1), c.get(2));
        }
    }

    /**
     * insert_table_definition(tp_id, name, file type, entity, time series, 0, frequency,
     * managed object class, activate scenario): a dictionary table owned by the tech pack.
     * A table already in the dictionary is left as it is.
     */
    public static void insert_table_definition(Call c) throws SQLException {
        if (PkgSupport.tableId(c.conn, c.getString(2)) != null) {
            return;
        }
        insertTable(c.conn, c.getInt(1), c.getString(2), PkgSupport.requireEntityId(c.conn, c.getString(4)), c.get(3),
            c.get(5), c.get(7), c.get(8), c.get(9));
    }

    /** insert_summary_table(tp_id, summary table, traffic table, trunc code). */
    public static void insert_summary_table(Call c) throws SQLException {
        insertSummary(c.conn, c.getInt(1), c.getString(2), c.getString(3), c.getString(4));
    }

    /** insert_summary_table_from_sum(tp_id, summary table, source summary, traffic table, trunc code). */
    public static void insert_summary_table_from_sum(Call c) throws SQLException {
        insertSummary(c.conn, c.getInt(1), c.getString(2), c.getString(3), c.getString(5));
    }

    /**
     * insert_userdef_summary_table(tp_id, entity, summary table, instance column, trunc code):
     * a summary with no source table. The instance column is the entity's key, which the
     * dictionary already holds (wmn_entity.fdn_attr).
     */
    public static void insert_userdef_summary_table(Call c) throws SQLException {
        if (PkgSupport.tableId(c.conn, c.getString(3)) == null) {
            insertTable(c.conn, c.getInt(1), c.getString(3), PkgSupport.requireEntityId(c.conn, c.getString(2)), null, "Y",
                c.get(5), null, null);
        }
    }

    private static void insertSummary(Connection conn, Integer tpId, String summary, String source, String truncCode)
        throws SQLException {
        Integer sourceId = PkgSupport.requireTableId(conn, source);
        Integer summaryId = PkgSupport.tableId(conn, summary);
        if (summaryId == null) {
            Integer entityId = PkgSupport.queryInt(conn, "SELECT entity_id FROM wmd_dict_table WHERE table_id = ?", sourceId);
            summaryId = Integer.valueOf(insertTable(conn, tpId, summary, entityId, null, "Y", truncCode, null, null));
        }
        PkgSupport.update(conn, "DELETE FROM wmd_summary_dep WHERE summary_table_id = ?", summaryId);
        PkgSupport.update(conn, "INSERT INTO wmd_summary_dep (table_id, summary_table_id, trunc_code) VALUES (?, ?, ?)",
            sourceId, summaryId, truncCode);
    }

    private static int insertTable(Connection conn, Integer tpId, String name, Integer entityId, Object fileType,
        Object timeSeries, Object frequency, Object moClass, Object activateScenario) throws SQLException {
        int id = PkgSupport.nextId(conn, "wmd_table_seq");
        PkgSupport.update(conn,
            "INSERT INTO wmd_dict_table (table_id, table_name, entity_id, file_type, time_series, frequency, mo_class, "
            + "activate_scenario) VALUES (?, UPPER(?), ?, ?, ?, ?, ?, ?)",
            Integer.valueOf(id), name, entityId, fileType, timeSeries, frequency, moClass, activateScenario);
        PkgSupport.update(conn, "INSERT INTO vmm_tp_table_mapping (tp_id, table_id) VALUES (?, ?)", tpId, Integer.valueOf(id));
        return id;
    }

    /** delete_tables(tp_id): every dictionary table the tech pack registered, and its file types. */
    public static void delete_tables(Call c) throws SQLException {
        Integer tpId = c.getInt(1);
        List<Integer> ids = PkgSupport.queryInts(c.conn, "SELECT table_id FROM vmm_tp_table_mapping WHERE tp_id = ?", tpId);
        for (Integer id : ids) {
            deleteTable(c.conn, id);
        }
        PkgTpdeploy.deleteFileTypes(c.conn, tpId);
    }

    /** delete_table_definition(table_id). */
    public static void delete_table_definition(Call c) throws SQLException {
        deleteTable(c.conn, c.getInt(1));
    }

    /**
     * A table's dictionary rows: its summary links, its summary columns, its secondary keys, its
     * loader and file-type entries, its ownership and the table row. Its fields are deleted by
     * delete_fields / delete_summary_fields.
     */
    private static void deleteTable(Connection conn, Integer tableId) throws SQLException {
        String name = PkgSupport.queryString(conn, "SELECT table_name FROM wmd_dict_table WHERE table_id = ?", tableId);
        PkgSupport.update(conn, "DELETE FROM wmd_summary_dep WHERE table_id = ? OR summary_table_id = ?", tableId, tableId);
        PkgSupport.update(conn, "DELETE FROM wmd_summary_column WHERE table_id = ?", tableId);
        PkgSupport.update(conn, "DELETE FROM wmd_secondary_key WHERE table_name = ?", name);
        PkgSupport.update(conn, "DELETE FROM wml_load_table WHERE UPPER(table_name) = ?", name);
        PkgSupport.update(conn, "DELETE FROM wml_file_type_table WHERE UPPER(table_name) = ?", name);
        PkgSupport.update(conn, "DELETE FROM vmm_tp_table_mapping WHERE table_id = ?", tableId);
        PkgSupport.update(conn, "DELETE FROM wmd_dict_table WHERE table_id = ?", tableId);
    }

    /**
     * retrieve_traffic_table(table, OUT cursor): zero or one row of primary key, managed object
     * class, name, entity, tech pack, tablespace (part_tables) and primary-key column length
     * (user_tab_columns).
     */
    public static void retrieve_traffic_table(Call c) throws SQLException {
        c.setOut(2, PkgSupport.cursor(c.conn,
            "SELECT k.pk, k.mo_class, k.table_name, k.entity_name, k.tp_id, "
            + "(SELECT MAX(p.tablespace_name) FROM part_tables p WHERE UPPER(p.table_name) = k.table_name), "
            + "(SELECT MAX(u.data_length) FROM user_tab_columns u WHERE u.table_name = k.table_name "
            + "AND u.column_name = UPPER(k.pk)) "
            + "FROM (SELECT NVL(l.primary_key, e.fdn_attr) pk, t.mo_class, t.table_name, e.entity_name, m.tp_id "
            + "FROM wmd_dict_table t "
            + "LEFT JOIN wmn_entity e ON e.entity_id = t.entity_id "
            + "LEFT JOIN wml_load_table l ON UPPER(l.table_name) = t.table_name "
            + "LEFT JOIN vmm_tp_table_mapping m ON m.table_id = t.table_id "
            + "WHERE t.table_name = UPPER(?)) k", c.getString(1)));
    }

    /**
     * retrieve_entity_id_col_length(entity, OUT cursor): the length of the column holding the
     * entity's key, in its entity (NC) table first, then in its other tables.
     */
    public static void retrieve_entity_id_col_length(Call c) throws SQLException {
        c.setOut(2, PkgSupport.cursor(c.conn,
            "SELECT u.data_length FROM wmn_entity e JOIN user_tab_columns u "
            + "ON u.table_name = UPPER(e.entity_table) AND u.column_name = UPPER(e.fdn_attr) "
            + "WHERE UPPER(e.entity_name) = UPPER(?) "
            + "UNION ALL "
            + "SELECT u.data_length FROM wmn_entity e JOIN wmd_dict_table t ON t.entity_id = e.entity_id "
            + "JOIN user_tab_columns u ON u.table_name = t.table_name AND u.column_name = UPPER(e.fdn_attr) "
            + "WHERE UPPER(e.entity_name) = UPPER(?)", c.get(1), c.get(1)));
    }

    /** count_cols_with_aggregator(table, aggregator): the table's column fields using it. */
    public static void count_cols_with_aggregator(Call c) throws SQLException {
        c.setOut(1, PkgSupport.queryInt(c.conn,
            "SELECT COUNT(*) FROM wmd_dict_table t JOIN wmd_col_def cd ON cd.table_id = t.table_id "
            + "JOIN wmd_field_def fd ON fd.field_id = cd.field_id "
            + "WHERE t.table_name = UPPER(?) AND fd.field_aggregator = ?", c.get(2), c.get(3)));
    }

    // ---------------------------------------------------------------- secondary keys

    /** insert_secondary_key_defn(table, order, key name, entity, data type, length). */
    public static void insert_secondary_key_defn(Call c) throws SQLException {
        PkgSupport.update(c.conn, "DELETE FROM wmd_secondary_key WHERE table_name = UPPER(?) AND field_name = ?",
            c.get(1), c.get(3));
        PkgSupport.update(c.conn,
            "INSERT INTO wmd_secondary_key (table_name, field_order, field_name, entity_name, data_type, data_length) "
            + "VALUES (UPPER(?), ?, ?, ?, ?, ?)", c.get(1), c.getInt(2), c.get(3), c.get(4), c.get(5), c.getInt(6));
    }

    /** retrieve_secondary_key_defn(table, OUT cursor): table, entity, length, data type, key name. */
    public static void retrieve_secondary_key_defn(Call c) throws SQLException {
        c.setOut(2, PkgSupport.cursor(c.conn,
            "SELECT table_name, entity_name, data_length, data_type, field_name FROM wmd_secondary_key "
            + "WHERE table_name = UPPER(?) ORDER BY field_order", c.get(1)));
    }

    // ---------------------------------------------------------------- fields

    /**
     * Function insert_column_definition(tp_id, uuid, '&'name, entity, datatype, access,
     * description, aggregator, data source, 1, group, weight field, header, header2, colour,
     * font style, vendor id, physical column, logical column, table, referenced entity,
     * precision, length, read only, null ok, default, units, frozen, field order, min, max):
     * the new field id, or -1 when the entity already has a column field of that name.
     */
    public static void insert_column_definition(Call c) throws SQLException {
        Integer entityId = PkgSupport.requireEntityId(c.conn, c.getString(5));
        if (fieldId(c.conn, entityId, c.getString(4), "C") != null) {
            c.setOut(1, Integer.valueOf(-1));
            return;
        }
        Integer tableId = PkgSupport.requireTableId(c.conn, c.getString(21));
        Integer fieldId = insertField(c, entityId, "C", null, c.get(20), c.get(19), c.getString(21));
        PkgSupport.update(c.conn,
            "INSERT INTO wmd_col_def (field_id, table_id, column_name, data_precision, data_length, is_read_only, "
            + "is_null_ok, default_value, units, is_frozen, field_order, min_value, max_value) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            fieldId, tableId, c.get(19), c.getInt(23), c.getInt(24), c.get(25),
            c.get(26), c.get(27), c.get(28), c.get(29), c.getInt(30), c.get(31), c.get(32));
        c.setOut(1, fieldId);
    }

    /**
     * Function insert_expr_definition(tp_id, uuid, name, entity, datatype ... vendor id (as
     * insert_column_definition), calculation, table): the new field id, or the id of the
     * entity's expression of that name when it exists already.
     */
    public static void insert_expr_definition(Call c) throws SQLException {
        Integer entityId = PkgSupport.requireEntityId(c.conn, c.getString(5));
        Integer fieldId = fieldId(c.conn, entityId, c.getString(4), "E");
        if (fieldId == null) {
            fieldId = insertField(c, entityId, "E", c.get(19), null, null, c.getString(20));
        }
        c.setOut(1, fieldId);
    }

    private static Integer fieldId(Connection conn, Integer entityId, String name, String type) throws SQLException {
        return PkgSupport.queryInt(conn,
            "SELECT fd.field_id FROM wmd_field_def fd JOIN wmd_dict_name dn ON dn.field_id = fd.field_id "
            + "WHERE fd.entity_id = ? AND dn.name = ? AND fd.field_type = ?", entityId, name, type);
    }

    /**
     * The field definition and its name, from parameters 4-18 shared by both field inserts, and
     * the tech pack's ownership of it; a field without uuid is also mapped by table.
     */
    private static Integer insertField(Call c, Integer entityId, String type, Object calcSource, Object logical,
        Object physical, String table) throws SQLException {
        Integer fieldId = Integer.valueOf(PkgSupport.nextId(c.conn, "wmd_field_seq"));
        Integer groupId = PkgSupport.fieldGroupId(c.conn, c.getString(12));
        PkgSupport.update(c.conn,
            "INSERT INTO wmd_field_def (field_id, entity_id, field_type, datatype, field_access, field_description, "
            + "field_aggregator, datasource_name, field_group_id, weight_field_id, report_header, report_header2, "
            + "colour, font_style, vendor_id, calc_source) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            fieldId, entityId, type, c.get(6), c.get(7), c.get(8), c.get(9), c.get(10), groupId, c.getInt(13), c.get(14),
            c.get(15), c.getInt(16), c.getInt(17), c.getInt(18), calcSource);
        PkgSupport.update(c.conn, "INSERT INTO wmd_dict_name (field_id, entity_id, name) VALUES (?, ?, ?)",
            fieldId, entityId, c.get(4));
        PkgSupport.update(c.conn,
            "INSERT INTO vmm_tp_field_mapping (tp_id, field_id, field_group_id, field_type, uuid, logical_column_name, "
            + "physical_column_name) VALUES (?, ?, ?, ?, UPPER(?), ?, ?)",
            c.getInt(2), fieldId, groupId, type, c.get(3), logical, physical);
        if (c.get(3) == null) {
            PkgSupport.update(c.conn,
                "INSERT INTO vmm_tp_std_field_mapping (tp_id, field_id, field_group_id, field_type, tablename) "
                + "VALUES (?, ?, ?, ?, ?)", c.getInt(2), fieldId, groupId, type, table);
        }
        return fieldId;
    }

    /** insert_field_tech_mapping(field_id, technology_id); nothing for a field that does not exist (-1). */
    public static void insert_field_tech_mapping(Call c) throws SQLException {
        Integer fieldId = c.getInt(1);
        Integer techId = c.getInt(2);
        if (PkgSupport.queryInt(c.conn, "SELECT field_id FROM wmd_field_def WHERE field_id = ?", fieldId) == null) {
            return;
        }
        if (PkgSupport.queryInt(c.conn, "SELECT field_id FROM wmd_field_technology WHERE field_id = ? AND tech_id = ?",
            fieldId, techId) == null) {
            PkgSupport.update(c.conn, "INSERT INTO wmd_field_technology (field_id, tech_id) VALUES (?, ?)", fieldId, techId);
        }
    }

    /** retrieve_field_tech_mappings(field_id, OUT cursor): the technology names. */
    public static void retrieve_field_tech_mappings(Call c) throws SQLException {
        c.setOut(2, PkgSupport.cursor(c.conn,
            "SELECT t.tech_name FROM wmd_field_technology ft JOIN wmd_technology t ON t.tech_id = ft.tech_id "
            + "WHERE ft.field_id = ? ORDER BY t.tech_name", c.getInt(1)));
    }

    /**
     * insert_summary_peg(summary table id, entity id, source peg, summary peg, summary field id):
     * links the summary column to the source field, both resolved by name in the entity when
     * needed (a column before an expression). A named source field that the entity lacks is an
     * error.
     */
    public static void insert_summary_peg(Call c) throws SQLException {
        Integer tableId = c.getInt(1);
        Integer entityId = c.getInt(2);
        Integer sourceId = PkgSupport.require(fieldByName(c.conn, entityId, c.getString(3)), "source field", c.getString(3));
        Integer targetId = c.getInt(5);
        if (targetId == null || targetId.intValue() <= 0) {
            targetId = PkgSupport.require(fieldByName(c.conn, entityId, c.getString(4)), "summary field", c.getString(4));
        }
        PkgSupport.update(c.conn, "DELETE FROM wmd_summary_column WHERE table_id = ? AND target_field_id = ?",
            tableId, targetId);
        PkgSupport.update(c.conn,
            "INSERT INTO wmd_summary_column (table_id, entity_id, source_field_id, target_field_id) VALUES (?, ?, ?, ?)",
            tableId, entityId, sourceId, targetId);
    }

    private static Integer fieldByName(Connection conn, Integer entityId, String name) throws SQLException {
        if (name == null) {
            return null;
        }
        return PkgSupport.queryInt(conn,
            "SELECT fd.field_id FROM wmd_field_def fd JOIN wmd_dict_name dn ON dn.field_id = fd.field_id "
            + "WHERE fd.entity_id = ? AND dn.name IN (?, ?) ORDER BY fd.field_type", entityId, "&" + bare(name), bare(name));
    }

    /** delete_fields(tp_id): every field the tech pack owns. */
    public static void delete_fields(Call c) throws SQLException {
        deleteFields(c.conn, PkgSupport.queryInts(c.conn,
            "SELECT field_id FROM vmm_tp_field_mapping WHERE tp_id = ? "
            + "UNION SELECT field_id FROM vmm_tp_std_field_mapping WHERE tp_id = ?", c.getInt(1), c.getInt(1)));
    }

    /** delete_summary_fields(table, group): the table's column fields and their expressions. */
    public static void delete_summary_fields(Call c) throws SQLException {
        deleteFields(c.conn, tableFields(c.conn, c.getString(1), null, null));
    }

    /**
     * delete_summary_fields_list(table, group, pattern, entity): the table's column fields of the
     * entity whose name is like the pattern, and their expressions. The pattern comes as the
     * quoted SQL literal DictionaryServiceImpl builds ('%name'); its text is bound.
     */
    public static void delete_summary_fields_list(Call c) throws SQLException {
        deleteFields(c.conn, tableFields(c.conn, c.getString(1), PkgSupport.unquote(c.getString(3)),
            PkgSupport.requireEntityId(c.conn, c.getString(4))));
    }

    /** delete_field_definition(field_id). */
    public static void delete_field_definition(Call c) throws SQLException {
        List<Integer> ids = new ArrayList<Integer>();
        ids.add(c.getInt(1));
        deleteFields(c.conn, ids);
    }

    /** The column fields of a table (optionally of one entity, with names like a pattern) plus their expressions. */
    private static List<Integer> tableFields(Connection conn, String table, String pattern, Integer entityId)
        throws SQLException {
        List<Object> args = new ArrayList<Object>();
        StringBuilder where = new StringBuilder("t.table_name = UPPER(?)");
        args.add(table);
        if (pattern != null) {
            where.append(" AND cn.name LIKE ? AND cn.entity_id = ?");
            args.add(pattern);
            args.add(entityId);
        }
        String from = " FROM wmd_dict_table t JOIN wmd_col_def cd ON cd.table_id = t.table_id "
            + "JOIN wmd_dict_name cn ON cn.field_id = cd.field_id ";
        List<Object> all = new ArrayList<Object>(args);
        all.addAll(args);
        return PkgSupport.queryInts(conn,
            "SELECT cd.field_id" + from + "WHERE " + where
            + " UNION SELECT x.field_id" + from
            + "JOIN wmd_dict_name xn ON xn.entity_id = cn.entity_id AND '&' || xn.name = cn.name "
            + "JOIN wmd_field_def x ON x.field_id = xn.field_id AND x.field_type = 'E' WHERE " + where,
            all.toArray());
    }

    /** Every row a field insert wrote: definition, name, column, ownership, technologies, summary column. */
    private static void deleteFields(Connection conn, List<Integer> ids) throws SQLException {
        for (Integer id : ids) {
            PkgSupport.update(conn, "DELETE FROM wmd_summary_column WHERE target_field_id = ?", id);
            PkgSupport.update(conn, "DELETE FROM wmd_field_technology WHERE field_id = ?", id);
            PkgSupport.update(conn, "DELETE FROM wmd_col_def WHERE field_id = ?", id);
            PkgSupport.update(conn, "DELETE FROM wmd_dict_name WHERE field_id = ?", id);
            PkgSupport.update(conn, "DELETE FROM vmm_tp_field_mapping WHERE field_id = ?", id);
            PkgSupport.update(conn, "DELETE FROM vmm_tp_std_field_mapping WHERE field_id = ?", id);
            PkgSupport.update(conn, "DELETE FROM wmd_field_def WHERE field_id = ?", id);
        }
    }

    /**
     * Function update_field_definition(name, entity, field type, description, label, aggregator,
     * data source, group, header, header2, uuid, table): patches the field with that uuid in the
     * group and entity (in that table when one is given), or, without uuid, the entity's column
     * whose full name ends with the name. Returns the number of fields patched. There is no label
     * column.
     */
    public static void update_field_definition(Call c) throws SQLException {
        List<Integer> ids = patchTargets(c.conn, c.getString(12), c.getString(2), c.getString(3), c.getString(4),
            c.getString(9), c.getString(13));
        for (Integer id : ids) {
            patchField(c.conn, id, c.get(5), c.get(7), c.get(8), c.getString(9), c.get(10), c.get(11), null, false);
        }
        c.setOut(1, Integer.valueOf(ids.size()));
    }

    /**
     * Function update_expression_definition(uuid, name, entity, description, label, aggregator,
     * data source, group, header, header2, calculation, table): as update_field_definition for
     * the expression, and its calculation.
     */
    public static void update_expression_definition(Call c) throws SQLException {
        List<Integer> ids = patchTargets(c.conn, c.getString(2), c.getString(3), c.getString(4), "E", c.getString(9), null);
        for (Integer id : ids) {
            patchField(c.conn, id, c.get(5), c.get(7), c.get(8), c.getString(9), c.get(10), c.get(11), c.get(12), true);
        }
        c.setOut(1, Integer.valueOf(ids.size()));
    }

    private static List<Integer> patchTargets(Connection conn, String uuid, String name, String entity, String type,
        String group, String table) throws SQLException {
        List<Object> args = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder(
            "SELECT fd.field_id FROM wmd_field_def fd JOIN wmd_dict_name dn ON dn.field_id = fd.field_id "
            + "JOIN wmn_entity e ON e.entity_id = fd.entity_id "
            + "LEFT JOIN vmm_tp_field_mapping fm ON fm.field_id = fd.field_id "
            + "LEFT JOIN wmd_col_def cd ON cd.field_id = fd.field_id "
            + "LEFT JOIN wmd_dict_table t ON t.table_id = cd.table_id WHERE UPPER(e.entity_name) = UPPER(?)");
        args.add(entity);
        if (uuid != null) {
            sql.append(" AND fm.uuid = UPPER(?)");
            args.add(uuid);
        } else {
            sql.append(" AND (dn.name IN (?, ?) OR dn.name LIKE ?)");
            args.add(name);
            args.add("&" + name);
            args.add("%." + name);
        }
        if (type != null) {
            sql.append(" AND fd.field_type = UPPER(?)");
            args.add(type);
        }
        if (group != null) {
            // the summary copies of a field share its uuid, in their rate's group
            sql.append(" AND fd.field_group_id = ?");
            args.add(PkgSupport.fieldGroupId(conn, group));
        }
        if (table != null) {
            sql.append(" AND t.table_name = UPPER(?)");
            args.add(table);
        }
        return PkgSupport.queryInts(conn, sql.toString(), args.toArray());
    }

    private static void patchField(Connection conn, Integer id, Object description, Object aggregator, Object dataSource,
        String group, Object header, Object header2, Object calcSource, boolean expression) throws SQLException {
        Integer groupId = PkgSupport.fieldGroupId(conn, group);
        PkgSupport.update(conn,
            "UPDATE wmd_field_def SET field_description = ?, field_aggregator = ?, datasource_name = ?, "
            + "field_group_id = NVL(?, field_group_id), report_header = ?, report_header2 = ?"
            + (expression ? ", calc_source = ?" : "") + " WHERE field_id = ?",
            expression ? new Object[] {description, aggregator, dataSource, groupId, header, header2, calcSource, id}
                : new Object[] {description, aggregator, dataSource, groupId, header, header2, id});
        PkgSupport.update(conn, "UPDATE vmm_tp_field_mapping SET field_group_id = NVL(?, field_group_id) WHERE field_id = ?",
            groupId, id);
    }

    // ---------------------------------------------------------------- KPI cursors

    /** retrieve_kpi_by_name(entity, name, OUT cursor): the expression (else the column) of that name. */
    public static void retrieve_kpi_by_name(Call c) throws SQLException {
        String name = bare(c.getString(2));
        c.setOut(3, PkgSupport.cursor(c.conn, KPI_SELECT
            + "WHERE UPPER(e.entity_name) = UPPER(?) AND dn.name IN (?, ?) ORDER BY fd.field_type DESC",
            c.get(1), name, "&" + name));
    }

    /** retrieve_kpi_by_id(field_id, OUT cursor). */
    public static void retrieve_kpi_by_id(Call c) throws SQLException {
        c.setOut(2, PkgSupport.cursor(c.conn, KPI_SELECT + "WHERE fd.field_id = ?", c.getInt(1)));
    }

    /** retrieve_kpi_by_name_and_uuid(entity, name, uuid, OUT cursor). */
    public static void retrieve_kpi_by_name_and_uuid(Call c) throws SQLException {
        String name = bare(c.getString(2));
        c.setOut(4, PkgSupport.cursor(c.conn, KPI_SELECT
            + "WHERE UPPER(e.entity_name) = UPPER(?) AND dn.name IN (?, ?) AND fm.uuid = UPPER(?) "
            + "ORDER BY fd.field_type DESC", c.get(1), name, "&" + name, c.get(3)));
    }

    /** retrieve_kpi_column_by_name(entity, '&'name, OUT cursor): the column field. */
    public static void retrieve_kpi_column_by_name(Call c) throws SQLException {
        c.setOut(3, PkgSupport.cursor(c.conn, KPI_SELECT
            + "WHERE UPPER(e.entity_name) = UPPER(?) AND dn.name = ? AND fd.field_type = 'C'",
            c.get(1), "&" + bare(c.getString(2))));
    }

    private static String bare(String name) {
        return name != null && name.startsWith("&") ? name.substring(1) : name;
    }

    // ---------------------------------------------------------------- discriminators

    /**
     * insert_technology_definition(name, short name, description): added when new, and then
     * owned by the module being installed, for delete_technology_definition.
     */
    public static void insert_technology_definition(Call c) throws SQLException {
        Integer id = insertDescriminator(c, "wmd_technology", "tech");
        if (id != null) {
            PkgSupport.recordForCurrentTechPack(c.conn,
                "INSERT INTO vmm_tp_technology_mapping (tp_id, tech_id) VALUES (?, ?)", id);
        }
    }

    /** insert_vendor_definition(name, short name, description): added when new. */
    public static void insert_vendor_definition(Call c) throws SQLException {
        insertDescriminator(c, "wm_vendor", "vendor");
    }

    /** insert_subsystem_definition(name, short name, description): added when new. */
    public static void insert_subsystem_definition(Call c) throws SQLException {
        insertDescriminator(c, "wm_subsystem", "subsys");
    }

    /** insert_qualifier_definition(name, short name, description): added when new. */
    public static void insert_qualifier_definition(Call c) throws SQLException {
        insertDescriminator(c, "wm_qualifier", "qual");
    }

    /** The new row's id, or null when the name exists already. */
    private static Integer insertDescriminator(Call c, String table, String prefix) throws SQLException {
        if (PkgSupport.descriminatorId(c.conn, table, prefix, c.getString(1)) != null) {
            return null;
        }
        Integer id = Integer.valueOf(PkgSupport.nextId(c.conn, table + "_seq"));
        PkgSupport.update(c.conn, "INSERT INTO " + table + " (" + prefix + "_id, " + prefix + "_name, " + prefix
            + "_short_name, " + prefix + "_desc) VALUES (?, ?, ?, ?)", id, c.get(1), c.get(2), c.get(3));
        return id;
    }

    /**
     * delete_technology_definition(tp_id): the technologies the tech pack added, except those
     * a remaining context or field still uses.
     */
    public static void delete_technology_definition(Call c) throws SQLException {
        Integer tpId = c.getInt(1);
        List<Integer> ids = PkgSupport.queryInts(c.conn, "SELECT tech_id FROM vmm_tp_technology_mapping WHERE tp_id = ?", tpId);
        PkgSupport.update(c.conn, "DELETE FROM vmm_tp_technology_mapping WHERE tp_id = ?", tpId);
        for (Integer id : ids) {
            PkgSupport.update(c.conn, "DELETE FROM wmd_technology WHERE tech_id = ? "
                + "AND NOT EXISTS (SELECT 1 FROM wmn_context WHERE tech_id = ?) "
                + "AND NOT EXISTS (SELECT 1 FROM wmd_field_technology WHERE tech_id = ?)", id, id, id);
        }
    }
}
