package com.valvalia.vmm.dbservice.object;

/**
 * Hand-made enum of the kinds of database object a tech pack creates. Each constant gets the next
 * number in declaration order, so TABLE is 1 through VIEW at 4.
 */
public class DBObjectType {

    private static int enumCount = 1;

    private final int enumVal;

    private final String name;

    private DBObjectType(String name) {
        this.name = name;
        this.enumVal = enumCount;
        enumCount++;
    }

    public String toString() {
        return name;
    }

    public int toInt() {
        return enumVal;
    }

    public static final DBObjectType TABLE = new DBObjectType("TABLE");
    public static final DBObjectType SEQUENCE = new DBObjectType("SEQUENCE");
    public static final DBObjectType TRIGGER = new DBObjectType("TRIGGER");
    public static final DBObjectType VIEW = new DBObjectType("VIEW");
}
