/*
 * Base for named table constraints whose column list comes from Cols. Renaming one moves its entry
 * in the relation's constraint map, and getDDL emits the CONSTRAINT name clause.
 */
package com.valvalia.vmm.dbservice.object;

/** The base class for all constraints
 **/
public abstract class Constraint extends Cols implements DBObject {
    
    protected OracleID id;
    
    protected Constraint(Relation relation, String name) {
        
        super(relation);
        setName(name);
    }
    
    public void setName(String new_name) {
        
        OracleID new_id = new OracleID(new_name);
        
        relation.renameConstraint(id, new_id);
        
        id = new_id;
    }
    
    public OracleID getID() {
        return id;
    }
        
    public String getDDL() {
        return id.getDDL("CONSTRAINT");
    }
}
