package com.valvalia.vmm.dbservice.object;

/**
 * Describes a sequence that can be installed into the database.
 * 
 */
public class Sequence implements DBObject {
    
    /** The "sequence" suffix */
    public static final String SUFFIX = "_SEQ";
    
    /** The identifier for this sequence */
    private OracleID id = null;
    

    /**
     * Constructor for a Sequence.
     *
     * @param name The name of the new sequence being defined.
     */
    public Sequence(String name) {
 
        id = new OracleID(name);
    }

    /**
     * Returns the SQL used for creating this sequence.  
     *
     * @return The SQL statement for <code>DBService</code>.
     */
    public String getDDL() {
 
        StringBuffer buffer = new StringBuffer();
        buffer.append("create sequence ");
        buffer.append(id);
        
        return buffer.toString();
    }
    
    /**
     * Returns the identifier for this sequence.
     * 
     * @return the identifier for this sequence.
     */
    public OracleID getID() {
    
        return id;
    }

    /**
     * Returns true if the identifier of this sequence is not anonymous.
     * 
     * @return true if the sequence has a name
     */
    public boolean isValid() {

        return !id.isAnnonymous();        
    }
}
