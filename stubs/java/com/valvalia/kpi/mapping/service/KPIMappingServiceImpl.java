/*
 * Stand-in for the KPI mapping service (com.valvalia.kpi.mapping.service), which is not
 * available. It checks that every field a calculated field's source refers to exists in the
 * dictionary:
 *   "&name"        a column of the field's own entity, or else, for "&E.rest", column "&rest"
 *                  of entity E (an attribute reference);
 *   "name"         an expression of the field's own entity, or else its column "&name".
 */
package com.valvalia.kpi.mapping.service;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public class KPIMappingServiceImpl {
    private static final CTLogger logger = LoggingManager.getLogger(KPIMappingServiceImpl.class);

    private final Connection conn;

    public KPIMappingServiceImpl(Connection conn) {
        this.conn = conn;
    }

    /**
     * Compiles the fields against the dictionary read through the connection given here (the
     * service's own one when null).
     *
     * @param commit whether to commit the connection afterwards
     * @return the fields that do not compile, each mapped to the reason
     * @throws LocalizedException if the dictionary cannot be read
     */
    public HashMap load(Connection connection, WmCalcField[] fields, boolean commit) throws LocalizedException {
        Connection c = connection != null ? connection : conn;
        KPICacheDictionary dictionary = new KPICacheDictionary(c);
        HashMap errors = new HashMap();
        try {
            for (int i = 0; i < fields.length; i++) {
                String[] refs = fields[i].getReferences();
                StringBuffer unknown = new StringBuffer();
                for (int j = 0; j < refs.length; j++) {
                    if (!resolves(dictionary, fields[i].getEntity(), refs[j])) {
                        unknown.append(unknown.length() == 0 ? "" : ", ").append('{').append(refs[j]).append('}');
                    }
                }
                if (unknown.length() > 0) {
                    errors.put(fields[i], "unknown field(s) for entity " + fields[i].getEntity().getName() + ": "
                            + unknown);
                } else if (logger.isDebug4On()) {
                    logger.debug4("compiled " + fields[i].descriptiveString());
                }
            }
            if (commit) {
                c.commit();
            }
        } catch (SQLException e) {
            throw new LocalizedException("Unable to commit the KPI mapping: " + e.getMessage(), e);
        } finally {
            dictionary.clearConnection();
        }
        return errors;
    }

    private boolean resolves(KPICacheDictionary dictionary, WmEntity entity, String ref)
            throws WmDictionaryException {
        if (dictionary.hasField(entity, ref)) {
            return true;
        }
        if (!ref.startsWith("&")) {
            return dictionary.hasField(entity, "&" + ref);
        }
        int dot = ref.indexOf('.');
        if (dot > 1) {
            WmEntity owner = dictionary.findEntityIfAny(ref.substring(1, dot));
            return owner != null && dictionary.hasField(owner, "&" + ref.substring(dot + 1));
        }
        return false;
    }
}
