/*
 * Part of the Oracle database stand-in: the product's PL/SQL package vmm_tp_network_pkg
 * (entities, their links into contexts, FDN attributes, deletes by tech pack), written in Java
 * over the schema in vmm_schema.sql. Entities are owned through vmm_tp_entity_mapping, and
 * the contexts and links a module adds through vmm_tp_context_mapping / vmm_tp_link_mapping.
 */
package dbstandin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VmmTpNetworkPkg {

    /** The context of a link that names none (a Child/Parent hierarchy link). */
    private static final String DEFAULT_CONTEXT = "Default";

    /**
     * create_entity(tp_id, name, description, default name expr, label expr, report name expr,
     * report name header, order, image key, local key type, order expr, vendor, entity table,
     * FDN attribute). An entity of that name that exists already (Root, or one another module
     * declared) is not written again; the tech pack then only maps it.
     */
    public static void create_entity(Call c) throws SQLException {
        Connection conn = c.conn;
        Integer tpId = c.getInt(1);
        Integer entityId = PkgSupport.entityId(conn, c.getString(2));
        if (entityId == null) {
            entityId = Integer.valueOf(PkgSupport.nextId(conn, "wmn_entity_seq"));
            Integer order = c.getInt(8);
            PkgSupport.update(conn,
                "INSERT INTO wmn_entity (entity_id, entity_name, entity_desc, defaultnameexpr, labelexpr, reportnameexpr, "
                + "reportnameheader, entityordernum, imagekey, localkey_type, entityorderexpr, vendor_id, entity_table, "
                + "fdn_attr) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                entityId, c.get(2), c.get(3), c.get(4), c.get(5), c.get(6), c.get(7),
                order == null ? Integer.valueOf(0) : order, c.get(9), c.get(10), c.get(11),
                PkgSupport.descriminatorId(conn, "wm_vendor", "vendor", c.getString(12)), c.get(13), c.get(14));
        } else if (PkgSupport.queryInt(conn,
            "SELECT entity_id FROM vmm_tp_entity_mapping WHERE tp_id = ? AND entity_id = ?", tpId, entityId) != null) {
            return;
        }
        PkgSupport.update(conn,
            "INSERT INTO vmm_tp_entity_mapping (tp_id, entity_id, entity_name) "
            + "SELECT ?, entity_id, entity_name FROM wmn_entity WHERE entity_id = ?", tpId, entityId);
    }

    /** Function retrieve_fdn_attr_value(table): the FDN attribute known for the entity table, or null. */
    public static void retrieve_fdn_attr_value(Call c) throws SQLException {
        c.setOut(1, PkgSupport.queryString(c.conn,
            "SELECT fdn_attr FROM wmn_entity WHERE UPPER(entity_table) = UPPER(?) AND fdn_attr IS NOT NULL "
            + "ORDER BY entity_id", c.get(2)));
    }

    /** update_wmnentity_entitytbl(table, FDN attribute): the key of every entity kept in that table. */
    public static void update_wmnentity_entitytbl(Call c) throws SQLException {
        PkgSupport.update(c.conn, "UPDATE wmn_entity SET fdn_attr = ? WHERE UPPER(entity_table) = UPPER(?)",
            c.get(2), c.get(1));
    }

    /**
     * add_entity_link(entity, context, parent, parse key, technology, vendor, subsystem,
     * qualifier): links the entity (under the parent, if any) into the context of that name and
     * those discriminators, which is created when there is none yet. A link without a context
     * name goes into the context "Default".
     */
    public static void add_entity_link(Call c) throws SQLException {
        Connection conn = c.conn;
        Integer entityId = PkgSupport.requireEntityId(conn, c.getString(1));
        Integer parentId = PkgSupport.requireEntityId(conn, c.getString(3));
        String contextName = c.getString(2) == null ? DEFAULT_CONTEXT : c.getString(2);
        Integer contextId = context(conn, contextName,
            descriminator(conn, "wmd_technology", "tech", c.getString(5)),
            descriminator(conn, "wm_vendor", "vendor", c.getString(6)),
            descriminator(conn, "wm_subsystem", "subsys", c.getString(7)),
            descriminator(conn, "wm_qualifier", "qual", c.getString(8)));

        List<Object> args = new ArrayList<Object>();
        args.add(entityId);
        args.add(contextId);
        String parent = PkgSupport.equalsOrNull("parent_entity_id", parentId, args);
        if (PkgSupport.queryInt(conn, "SELECT entity_id FROM wmn_entity_context WHERE entity_id = ? AND context_id = ? AND "
            + parent, args.toArray()) != null) {
            return;
        }
        PkgSupport.update(conn,
            "INSERT INTO wmn_entity_context (entity_id, context_id, parent_entity_id, parse_key) VALUES (?, ?, ?, ?)",
            entityId, contextId, parentId, c.get(4));
        PkgSupport.recordForCurrentTechPack(conn,
            "INSERT INTO vmm_tp_link_mapping (tp_id, entity_id, context_id, parent_entity_id) VALUES (?, ?, ?, ?)",
            entityId, contextId, parentId);
    }

    /**
     * The id of a technology, vendor, subsystem or qualifier by name; null for a null name, an
     * error for an unknown one.
     */
    private static Integer descriminator(Connection conn, String table, String prefix, String name) throws SQLException {
        return PkgSupport.require(PkgSupport.descriminatorId(conn, table, prefix, name), table + " name", name);
    }

    /**
     * The context of that name and discriminators; a new one (with the use of the context of that
     * name, if any) is created for the module being installed.
     */
    private static Integer context(Connection conn, String name, Integer techId, Integer vendorId, Integer subsysId,
        Integer qualId) throws SQLException {
        List<Object> args = new ArrayList<Object>();
        args.add(name);
        String where = "context_name = ? AND " + PkgSupport.equalsOrNull("tech_id", techId, args)
            + " AND " + PkgSupport.equalsOrNull("vendor_id", vendorId, args)
            + " AND " + PkgSupport.equalsOrNull("subsys_id", subsysId, args)
            + " AND " + PkgSupport.equalsOrNull("qual_id", qualId, args);
        Integer id = PkgSupport.queryInt(conn, "SELECT context_id FROM wmn_context WHERE " + where + " ORDER BY context_id",
            args.toArray());
        if (id != null) {
            return id;
        }
        String use = PkgSupport.queryString(conn,
            "SELECT context_use FROM wmn_context WHERE context_name = ? ORDER BY context_id", name);
        return Integer.valueOf(insertContext(conn, name, use, techId, vendorId, subsysId, qualId));
    }

    /** A new context, owned by the module being installed. */
    static int insertContext(Connection conn, String name, Object use, Integer techId, Integer vendorId, Integer subsysId,
        Integer qualId) throws SQLException {
        int id = PkgSupport.nextId(conn, "wmn_context_seq");
        PkgSupport.update(conn,
            "INSERT INTO wmn_context (context_id, context_name, context_use, tech_id, vendor_id, subsys_id, qual_id) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?)", Integer.valueOf(id), name, use, techId, vendorId, subsysId, qualId);
        PkgSupport.recordForCurrentTechPack(conn, "INSERT INTO vmm_tp_context_mapping (tp_id, context_id) VALUES (?, ?)",
            Integer.valueOf(id));
        return id;
    }

    /**
     * delete_entities(tp_id): the links and contexts the tech pack added, and its entities that
     * no other tech pack maps (with any link still naming them).
     */
    public static void delete_entities(Call c) throws SQLException {
        Connection conn = c.conn;
        Integer tpId = c.getInt(1);
        PkgSupport.update(conn,
            "DELETE FROM wmn_entity_context WHERE EXISTS (SELECT 1 FROM vmm_tp_link_mapping l WHERE l.tp_id = ? "
            + "AND l.entity_id = wmn_entity_context.entity_id AND l.context_id = wmn_entity_context.context_id "
            + "AND (l.parent_entity_id = wmn_entity_context.parent_entity_id "
            + "OR (l.parent_entity_id IS NULL AND wmn_entity_context.parent_entity_id IS NULL)))", tpId);
        PkgSupport.update(conn, "DELETE FROM vmm_tp_link_mapping WHERE tp_id = ?", tpId);

        List<Integer> entities = PkgSupport.queryInts(conn,
            "SELECT entity_id FROM vmm_tp_entity_mapping m WHERE tp_id = ? AND NOT EXISTS "
            + "(SELECT 1 FROM vmm_tp_entity_mapping o WHERE o.entity_id = m.entity_id AND o.tp_id <> m.tp_id)", tpId);
        PkgSupport.update(conn, "DELETE FROM vmm_tp_entity_mapping WHERE tp_id = ?", tpId);
        for (Integer id : entities) {
            PkgSupport.update(conn, "DELETE FROM wmn_entity_context WHERE entity_id = ? OR parent_entity_id = ?", id, id);
            PkgSupport.update(conn, "DELETE FROM vmm_tp_link_mapping WHERE entity_id = ? OR parent_entity_id = ?", id, id);
            PkgSupport.update(conn, "DELETE FROM wmn_entity WHERE entity_id = ?", id);
        }

        List<Integer> contexts = PkgSupport.queryInts(conn, "SELECT context_id FROM vmm_tp_context_mapping WHERE tp_id = ?", tpId);
        PkgSupport.update(conn, "DELETE FROM vmm_tp_context_mapping WHERE tp_id = ?", tpId);
        for (Integer id : contexts) {
            PkgSupport.update(conn, "DELETE FROM wmn_context WHERE context_id = ? "
                + "AND NOT EXISTS (SELECT 1 FROM wmn_entity_context WHERE context_id = ?)", id, id);
        }
    }

    /**
     * rebind_instances(tp_id): would bind network instance rows of the tech pack's entities to
     * their new definitions. The schema holds no instance rows, so there is nothing to rebind.
     */
    public static void rebind_instances(Call c) throws SQLException {
    }
}
