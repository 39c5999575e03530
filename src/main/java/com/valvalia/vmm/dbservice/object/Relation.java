/*
 * Models an Oracle table, with its name, columns, primary and unique keys, indexes, triggers,
 * tablespace and optional range partitioning. It turns these into CREATE TABLE or add-column text
 * through CreateTableTemplate and AddNewColumnsTemplate. Indexes and triggers register through
 * addIndex and addTrigger, constraints are kept in a map by OracleID that renameConstraint
 * re-keys, and generated names come from getNextName. The inner property classes give the
 * templates this object's current state when they expand. A relation with no columns or with an
 * invalid constraint renders as null.
 */
package com.valvalia.vmm.dbservice.object;

import com.valvalia.vmm.dbservice.exception.DBServiceException;
import com.valvalia.vmm.dbservice.template.AddNewColumnsTemplate;
import com.valvalia.vmm.dbservice.template.CreateTableTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Relation implements DBObject {
           
    protected final OracleID id;

    protected final Cols columns;

    private final Map indexes;   
    
    private final Map triggers;
    
    private final Map constraints;

    private final List partitions;

    protected String tablespace = null;

    protected PartitionStrategy partitionStrategy = null;

    protected Key primaryKey;
    
    public Relation(String name)throws IllegalArgumentException {
        
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException(
                getClass() + "#constructor: the specified name cannot be null or empty"
            );
        }
    
        id = new OracleID(name);
        columns = new Cols(this);
        indexes = new HashMap();
        triggers = new HashMap();
        constraints = new HashMap();
        partitions = new ArrayList();
        
        String pk = getNextName(constraints, "_PK");
        // The constraint map is still empty here, so for SALES the key is named SALES_PK. A name
        // that OracleID.isValid rejects leaves the key's name null.
        primaryKey = new Key(this, OracleID.isValid(name) ? pk : null);
    }
    
    
    public Key getPrimaryKey() {
        return primaryKey;
    }
    
    
    public Key getNextKey() {
        
        String uniqueName = getNextName(constraints, "_UK");
        return getKey(uniqueName);
    }
    
    public Key getKey(String name) {
        
        OracleID ref = new OracleID(name);

        // An existing key is found by its OracleID; otherwise a fresh Key with this name is
        // returned.
        Key key = (Key)constraints.get(ref);
        if (key == null) {
            
            key = new Key(this, name, false);
        }
        
        return key;
    }
    
    protected void addConstraint(Constraint constraint) {
        constraints.put(constraint.id, constraint);
    }
    
    protected void renameConstraint(OracleID oldName, OracleID newName) {
        
        // When nothing is stored under the old name, nothing moves, and only the constraint's own
        // id changes.
        Constraint constraint = (Constraint)constraints.remove(oldName);
        
        if (constraint != null) {
            constraints.put(newName, constraint);
        }
    }
       
    protected String getNextName(Map map, String suffix) {
        
        String base = id.getName();
        OracleID nextName = new OracleID(base + suffix);
        // Tries base plus suffix, then base plus suffix plus 2, 3 and so on. For SALES with
        // SALES_UK taken the next name is SALES_UK2. Only entries already in the map count.
        for (int i=2; map.containsKey(nextName); i++) {
            nextName = new OracleID(base + suffix + i);
        }
        
        return nextName.getName();        
    }
    
    protected String getNextFKName() {
        
        return getNextName(constraints, "_FK");
    }

    
    public Index getIndex(boolean unique) {
        
        // A name is reserved only when addIndex runs from Index.addColumn, so two calls made
        // before any column is added receive the same name.
        String indexName = getNextName(indexes, "_NDX");
        return getIndex(indexName, unique);
    }

    
    /**
     * The map is keyed by OracleID, so the name is looked up as one; an index not yet added is
     * created.
     */
    public Index getIndex(String name, boolean unique) {
        
        // An existing index is returned as it is, and the unique argument is ignored for it. A new
        // index stays out of the map until a column is added.
        Index index = (Index)indexes.get(new OracleID(name));
        if (index == null) {
            
            index = new Index (this, unique);
            index.setName(name);
        }
        
        return index;
    }

    
    protected void addIndex(Index index) {        
        indexes.put(index.getID(), index);
    }

    
    protected void addTrigger(Trigger trigger) {        
        triggers.put(trigger.getID(), trigger);
    }

    
    public OracleID getID() {
        return id;
    }

    
    public void setTablespace(String ts) throws NullPointerException {

        // See if we have a user defined tablespace set. If so
        // use this.
        String devTablespace = System.getProperty("dev.framework");
        // A non-empty dev.framework system property overrides the argument, so each call then
        // stores the property's value instead.
        if (devTablespace != null && devTablespace.length() != 0)
            tablespace = devTablespace;
        else
            tablespace = ts;
    }

    
    protected RangePartitionStrategy partitionByRange(Column column) {

        // Replaces any earlier strategy, so only one partitioning clause is produced.
        partitionStrategy = new RangePartitionStrategy(this, column);
        return (RangePartitionStrategy)partitionStrategy;
    }
    
    public String getDDL(CreateTableTemplate template) {
        
        if (!isValid()) {
            return null;
        }
        
        // A fresh properties object is passed each time; the template reads columns, constraints,
        // tablespace and partitioning from it when expanding.
        template.setParameters(new CreateTableProperties());
        
        return template.expand();
    }

    
    public String getDDL() {

        if (!isValid()) {
            return null;
        }

        return getDDL(new CreateTableTemplate());
    }

    public String getAlterDDL(Alter alter) throws DBServiceException {

        AddNewColumnsTemplate template = new AddNewColumnsTemplate();
        AddNewColumnProperties properties = new AddNewColumnProperties(alter);

        return properties.populate(template);
    }


    
    public boolean isValid() {
                
        boolean valid = true;

        valid = valid && id != null;
        valid = valid && columns.size() > 0;
        
        for (Iterator iter = constraints.values().iterator(); iter.hasNext();) {
            
            Constraint constraint = (Constraint)iter.next();
            valid = valid && constraint.isValid();
        }
        
        return valid;
    }

    public String toString() {
        return id.toString();
    }
    
    public String getSQL() {
    	return getDDL();
    }

    public interface Alter {

        boolean isPresent(String colName) throws DBServiceException;
    }

    private class CreateTableProperties implements CreateTableTemplate.Properties {

        public List getColumns(Relation.Alter alter) {
            // The alter argument is ignored, and every column is returned.
            return columns;
        }
        
        public List getRelationalProperties() {
            
            List properties = new DDLList();
            
            properties.addAll(columns);
            // Columns come first, in list order; the constraints that follow appear in HashMap
            // iteration order, not in the order they were created.
            properties.addAll(constraints.values());
            
            return properties;
        }

        public String getTableName() {
            return id.getName();
        }

        public String getTablespace() {
            return tablespace;
        }

        public String getTablePartitioningClause() {
            // Without a strategy the clause is the empty string rather than null.
            if (partitionStrategy == null) {
                return "";
            }
            else {
                return partitionStrategy.getDDL();
            }
        }
    }

    private class AddNewColumnProperties implements AddNewColumnsTemplate.Properties {

        private final DDLList newColumns;

        /**
         * Collects the columns the alter callback reports as absent.
         */
        public AddNewColumnProperties(Alter alter) throws DBServiceException {
            super();
            newColumns = new DDLList();
            for (Iterator iter = columns.iterator(); iter.hasNext();) {
                Column col = (Column)iter.next();
                // Columns that the callback reports absent are collected in column order. A
                // DBServiceException from isPresent aborts construction and propagates out of
                // getAlterDDL.
                if (!alter.isPresent(col.id.getName())) {
                    newColumns.add(col);
                }
            }
        }

        public List getNewColumns() {
            return newColumns;
        }

        String populate(AddNewColumnsTemplate template) {
            
            // Returning null here makes getAlterDDL return null when every column is already
            // present.
            if (newColumns.size() == 0) {
                return null;
            }
            
            template.setProperties(this);
            
            return template.expand();
        }

        public String getTableName() {
            return id.getName();
        }
    }

	public String getTablespace() {
		return tablespace;
	}


	public boolean hasColumn(String name) {		
		return columns.hasColumn(name);
	}


	public Cols getCols() {
		return columns;
	}


	public List getPartitions() {
		return partitions;
	}
}
