package com.valvalia.vmm.dbservice.object;

/**
 * A database object that can be written as DDL.
 */
public interface DBObject {

    /**
     * The DDL text of the object, as it goes into a statement.
     */
    public String getDDL();

    /**
     * Anonymous while the object has no name; see OracleID.
     */
    public OracleID getID();

    /**
     * True when the object is complete enough to produce its DDL.
     */
    public boolean isValid();
}
