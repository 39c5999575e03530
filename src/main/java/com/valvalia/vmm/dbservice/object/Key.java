package com.valvalia.vmm.dbservice.object;

/**
 * A primary or unique key of a relation. It registers itself in the relation's constraints, so
 * the relation's DDL includes it and the next generated key name skips it.
 */
public class Key extends Constraint {

    static final long serialVersionUID = -2093518011650409455L;

    private final boolean primary;

    /**
     * A primary key. A null name leaves the key anonymous until it is named.
     */
    public Key(Relation relation, String name) {
        this(relation, name, true);
    }

    public Key(Relation relation, String name, boolean primary) {

        super(relation, name);
        // Set before the relation sees the key, so the key is complete when it is registered.
        this.primary = primary;
        relation.addConstraint(this);
    }

    /**
     * For example "CONSTRAINT CELL_TAB_PK PRIMARY KEY (CELL_ID, TSTAMP)".
     */
    public String getDDL() {

        StringBuffer buffer = new StringBuffer(super.getDDL());
        // Only primary and unique keys are written here.
        buffer.append(primary ? "PRIMARY KEY" : "UNIQUE");
        buffer.append(" (");
        buffer.append(getNames());
        buffer.append(")");
        return buffer.toString();
    }

    public String toString() {
        return getDDL();
    }
}
