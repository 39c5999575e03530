/*
 * Models one column of a Relation and renders its definition for CREATE TABLE, while subclasses
 * supply the type text, the default value and value formatting. Constructing a column at once
 * appends it to its relation's column list. The key and index methods enrol it in the relation's
 * primary key, its unique keys or its indexes. setName must run before getDDL or toString, because
 * both read the name from id; isValid only reports whether a name has been set.
 */
package com.valvalia.vmm.dbservice.object;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;

public abstract class Column implements DBObject {
    
    protected final Relation relation;

    private static CTLogger logger = LoggingManager.getLogger(Column.class);   
    
    protected OracleID id;
    
    protected String aggregator;

    private boolean is_null_ok = true;
    
    public Column(Relation relation) {
        
        this.relation = relation;
        // The column is registered before it has a name, so the relation holds it while id is
        // still null.
        this.relation.columns.addColumn(this);
    }
    
    public Key addToPrimaryKey() {
        
        relation.primaryKey.addColumn(this);
        // Primary-key columns are forced NOT NULL; a later call to setNullOk(true) switches this
        // back.
        is_null_ok = false;
        return relation.primaryKey;
    }
    
    public void unique(String name) {
        
        Key key = relation.getKey(name);
        
        key.addColumn(this);
    }
    
    public void unique() {
        
        Key key = relation.getNextKey();
        
        key.addColumn(this);
    }
    
    public Index index(boolean unique) {
        
        Index index = relation.getIndex(unique);
        index.addColumn(this);
        
        return index;
    }
    
    
    public void setNullOk(boolean is_null_ok) {
        
        this.is_null_ok = is_null_ok;
    }
    
    public void setName(String name) {		 
       
        if (name == null) {
            throw new IllegalArgumentException("Column name cannot be null");
        }
       
        if (relation.hasColumn(name)) {
            throw new IllegalArgumentException("Duplicate column name: "+name);
        }
       
        id  = new OracleID(name);
    }
    
    public OracleID getID() {
        return id;
    }
        
    public String getDDL() {
        
        StringBuffer buffer = new StringBuffer();
        
        // Example: with id named QTY, type text NUMBER, is_null_ok false and default 0, the result
        // is QTY NUMBER NOT NULL DEFAULT 0. With is_null_ok true and no default it is QTY NUMBER
        // NULL.
        buffer.append(id.getName());
        buffer.append(" ");
        buffer.append(getTypeDDL());
        if (!is_null_ok) {
            buffer.append(" NOT");
        }
        buffer.append(" NULL");
        
        String defaultValue = getDefault();
        if (defaultValue != null) {
            buffer.append(" DEFAULT ");
            buffer.append(defaultValue);
        }        
        return buffer.toString();
    }

    abstract protected String getTypeDDL();
    
    abstract protected String getDefault();
    
    public abstract String format(Object value);
    
    public String toString() {
        return getDDL();
    }
    
    abstract Column copyToRelation(Relation relation);
    
    protected Column copyCommon(Column column) {
        
        // Copies the nullability and the same OracleID instance into the target column; the
        // aggregator is not copied.
        column.is_null_ok = is_null_ok;
        column.id = id;
        
        return column;
    }
    
    public boolean isValid() {		
        return id != null;
    }

    public String getAggregator() {
        return aggregator;
    }

    public void setAggregator(String aggregator) {
        this.aggregator = aggregator;
    }

    public boolean is_null_ok() {
        return is_null_ok;
    }
}
