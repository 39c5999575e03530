/*
 * Stand-in for the KPI mapping library's cached dictionary (com.valvalia.kpi.mapping.service),
 * which is not available: the entity dictionary with the entities and the names of their fields
 * (wmd_dict_name: columns as "&full.name", expressions as "full.name") read once and kept for
 * one compilation.
 */
package com.valvalia.kpi.mapping.service;

import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KPICacheDictionary extends WmProspectDictionary {
    private static final String FIELD_NAMES = "SELECT name FROM wmd_dict_name WHERE entity_id = ?";

    /** upper-case entity name -> WmEntity, or a key without value for a name with no entity */
    private final Map entities = new HashMap();
    /** entity id -> Set of field names */
    private final Map fieldNames = new HashMap();

    public KPICacheDictionary(Connection conn) {
        super(conn);
    }

    /** The entity of that name, or null if there is none; each name is read once. */
    protected WmEntity findEntityIfAny(String entityName) throws WmDictionaryException {
        String key = entityName == null ? null : entityName.toUpperCase();
        if (!entities.containsKey(key)) {
            entities.put(key, super.findEntityIfAny(entityName));
        }
        return (WmEntity) entities.get(key);
    }

    /** True if the entity has a field stored under exactly this name. */
    boolean hasField(WmEntity entity, String name) throws WmDictionaryException {
        Integer id = Integer.valueOf(entity.getId());
        Set names = (Set) fieldNames.get(id);
        if (names == null) {
            names = readFieldNames(entity);
            fieldNames.put(id, names);
        }
        return names.contains(name);
    }

    private Set readFieldNames(WmEntity entity) throws WmDictionaryException {
        Set names = new HashSet();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(FIELD_NAMES);
            stmt.setInt(1, entity.getId());
            rs = stmt.executeQuery();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new WmDictionaryException("Unable to read the fields of entity " + entity.getName() + ": "
                    + e.getMessage(), e);
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
        return names;
    }
}
