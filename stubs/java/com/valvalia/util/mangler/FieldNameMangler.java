/*
 * Stand-in for the column-name mangler library (com.valvalia.util.mangler), which is not
 * available. It gives each KPI (entity, full name) of a naming context a column alias that is
 * unique in that context regardless of case and fits an Oracle identifier: at most 30 characters
 * of letters, digits and '_', starting with a letter. The alias is made from the KPI name (the
 * last part of the full name, or the whole of it), optionally after the entity name; other
 * characters become '_', a name that does not start with a letter gets a leading 'K', and a clash
 * is settled with a suffix "_2", "_3", ... within the 30 characters. A KPI keeps the alias it
 * was given before: the aliases are loaded from and saved to the persister per context.
 */
package com.valvalia.util.mangler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldNameMangler {
    private static final int MAX_ALIAS_LENGTH = 30;

    private final DefaultSQLPersister persister;
    private final boolean upperCase;
    private final boolean useFullName;
    private final boolean prefixEntity;
    /** context -> Context */
    private final Map contexts = new HashMap();

    /**
     * @param upperCase     upper-case the aliases
     * @param useFullName   build an alias from the whole full name rather than its last part
     * @param prefixEntity  put the entity name before the KPI name
     */
    public FieldNameMangler(DefaultSQLPersister persister, boolean upperCase, boolean useFullName,
            boolean prefixEntity) {
        this.persister = persister;
        this.upperCase = upperCase;
        this.useFullName = useFullName;
        this.prefixEntity = prefixEntity;
    }

    /** Reads the stored aliases of a context, replacing what is held for it. */
    public void load(String context) throws PersistenceException {
        Context c = new Context();
        for (Iterator it = persister.load(context).iterator(); it.hasNext();) {
            String[] row = (String[]) it.next();
            c.put(row[0], row[1], row[2]);
        }
        contexts.put(context, c);
    }

    /** Stores the aliases made in a context since it was loaded or last saved. */
    public void save(String context) throws PersistenceException {
        Context c = (Context) contexts.get(context);
        if (c != null) {
            persister.save(context, c.fresh);
            c.fresh.clear();
        }
    }

    /** Forgets what is held for a context; unsaved aliases are lost. */
    public void clear(String context) {
        contexts.remove(context);
    }

    /** Sets the alias of every column description, making new ones where needed. */
    public void generateKPIColumnAliases(KPIColumnDesc[] columns, String context) {
        Context c = (Context) contexts.get(context);
        if (c == null) {
            c = new Context();
            contexts.put(context, c);
        }
        for (int i = 0; i < columns.length; i++) {
            String entity = columns[i].getEntityName();
            String fullName = columns[i].getFullName();
            String alias = (String) c.byKpi.get(Context.key(entity, fullName));
            if (alias == null) {
                alias = unique(c, base(entity, fullName));
                c.put(entity, fullName, alias);
                c.fresh.add(new String[] { entity, fullName, alias });
            }
            columns[i].setAlias(alias);
        }
    }

    private String base(String entity, String fullName) {
        String name = fullName.startsWith("&") ? fullName.substring(1) : fullName;
        if (!useFullName) {
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        if (prefixEntity && entity != null) {
            name = entity + "_" + name;
        }
        StringBuffer alias = new StringBuffer(name.length() + 1);
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            boolean plain = (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9');
            alias.append(plain ? ch : '_');
        }
        if (alias.length() == 0 || !Character.isLetter(alias.charAt(0))) {
            alias.insert(0, 'K');
        }
        String result = upperCase ? alias.toString().toUpperCase() : alias.toString();
        return result.length() > MAX_ALIAS_LENGTH ? result.substring(0, MAX_ALIAS_LENGTH) : result;
    }

    private static String unique(Context c, String base) {
        String alias = base;
        for (int n = 2; c.aliases.contains(alias.toUpperCase()); n++) {
            String suffix = "_" + n;
            alias = base.substring(0, Math.min(base.length(), MAX_ALIAS_LENGTH - suffix.length())) + suffix;
        }
        return alias;
    }

    /** The aliases of one naming context. */
    private static final class Context {
        /** key(entity, full name) -> alias */
        final Map byKpi = new HashMap();
        /** the aliases in upper case */
        final Set aliases = new HashSet();
        /** String[] {entity, full name, alias} not yet saved */
        final List fresh = new ArrayList();

        void put(String entity, String fullName, String alias) {
            byKpi.put(key(entity, fullName), alias);
            aliases.add(alias.toUpperCase());
        }

        static String key(String entity, String fullName) {
            return entity + "\u0000" + fullName;
        }
    }
}
