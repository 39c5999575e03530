package com.valvalia.vmm.dbservice.object;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An ordered list of columns, for a relation, a key, an index or a trigger. Columns are compared
 * by their OracleID, so name lookups ignore case.
 */
public class Cols extends ArrayList {

    static final long serialVersionUID = 5731266870133508311L;

    /**
     * Set only by the Cols(Relation) constructor; lists made with Cols() keep it null.
     */
    protected Relation relation;

    public Cols() {
    }

    public Cols(Relation relation) {
        this.relation = relation;
    }

    public void addColumn(Column column) {
        add(column);
    }

    public boolean hasColumn(String name) {
        return getColumn(name) != null;
    }

    /**
     * The column with the given name, or null. Columns that have no name yet are skipped.
     */
    public Column getColumn(String name) {

        // A null or blank name gives an anonymous id, which equals no column, so the lookup
        // returns null.
        OracleID id = new OracleID(name);
        for (Iterator iter = iterator(); iter.hasNext();) {
            Column column = (Column) iter.next();
            // Compared by OracleID: "cell_id" finds CELL_ID, and names longer than 30 characters
            // match on their first 30.
            if (id.equals(column.getID())) {
                return column;
            }
        }
        return null;
    }

    /**
     * The column names separated by ", ", for example "CELL_ID, TSTAMP".
     */
    public String getNames() {

        StringBuffer buffer = new StringBuffer();
        for (Iterator iter = iterator(); iter.hasNext();) {
            Column column = (Column) iter.next();
            buffer.append(column.getID().getName());
            if (iter.hasNext()) {
                buffer.append(", ");
            }
        }
        return buffer.toString();
    }

    /**
     * Valid when there is at least one column and every column has a name.
     */
    public boolean isValid() {

        // An empty list would give DDL such as "PRIMARY KEY ()".
        if (size() == 0) {
            return false;
        }
        for (Iterator iter = iterator(); iter.hasNext();) {
            if (!((Column) iter.next()).isValid()) {
                return false;
            }
        }
        return true;
    }
}
