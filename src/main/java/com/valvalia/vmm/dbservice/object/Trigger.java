/*
 * A named trigger on a Relation that registers itself with the relation when constructed. It
 * exposes its name, the table name and its PL/SQL text to CreateTriggerTemplate through
 * CreateTriggerProperties; isValid requires non-empty PL/SQL.
 */
package com.valvalia.vmm.dbservice.object;

import com.valvalia.vmm.dbservice.template.CreateTriggerTemplate;

public abstract class Trigger implements DBObject {
    
    private OracleID id;
    private String plSql;
    private Relation relation;
    
    public Trigger(Relation relation, String name) {
        
        this.relation = relation;
        setName(name);
        // The relation's map is keyed by the id set just before this call; a later setName does
        // not re-key that entry.
        relation.addTrigger(this);
    }
    
    public void setName(String name) {
        
        id = new OracleID(name);
    }
    
    
    public OracleID getID() {
        return id;
    }
    
    public boolean isValid() {
    	if ((plSql == null) || (plSql.length() <= 0)) {
    		return false;
    	}
    	else {
    		return true;
    	}
    }
    
    protected class CreateTriggerProperties implements CreateTriggerTemplate.Properties {

        public String getTriggerName() {
            return id.getName();
        }

        public String getTableName() {
            return relation.id.getName();
        }

        public String getPLSQL() {
            return plSql;
        }
    }
}
