package com.valvalia.vmm.dbservice.object;

/**
 * Hand-made enum of the kinds of database object a tech pack creates.
 */
public class DBObjectType {

    private final String name;

    /**
     * Private, so the four constants are the only instances and can be compared with ==.
     */
    private DBObjectType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public static final DBObjectType TABLE = new DBObjectType("TABLE");
    public static final DBObjectType SEQUENCE = new DBObjectType("SEQUENCE");
    public static final DBObjectType TRIGGER = new DBObjectType("TRIGGER");
    public static final DBObjectType VIEW = new DBObjectType("VIEW");
}
