package com.valvalia.vmm.dbservice.object;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A list of DDL fragments. A DBObject added to it is stored as its DDL text, so joining the list
 * gives the definitions one after the other.
 */
public class DDLList extends ArrayList {

    static final long serialVersionUID = 8612470539177286361L;

    public DDLList() {
    }

    public DDLList(List objects) {
        // Goes through the overriding addAll, so DBObjects become DDL here as well.
        addAll(objects);
    }

    public boolean add(Object object) {
        // The DDL is taken when the object is added; later changes to the object do not reach the
        // list.
        return super.add(toDDL(object));
    }

    public boolean addAll(Collection objects) {

        // ArrayList.addAll does not call add, so each element goes through add to be converted.
        boolean changed = false;
        for (Iterator iter = objects.iterator(); iter.hasNext();) {
            changed |= add(iter.next());
        }
        return changed;
    }

    private static Object toDDL(Object object) {
        return (object instanceof DBObject) ? ((DBObject) object).getDDL() : object;
    }
}
