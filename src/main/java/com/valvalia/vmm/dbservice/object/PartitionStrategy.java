/*
 * Builds the partitioning clause of a CREATE TABLE statement. A strategy holds the relation, the
 * partitioning column, a method keyword such as RANGE and an ordered list of partitions. getDDL
 * needs at least one partition, and it wraps the partitions' DDL, joined by Joiner, in a partition
 * by TYPE (column) block. Inner partitions read the relation's tablespace, which must be set by
 * the time DDL is rendered.
 */
package com.valvalia.vmm.dbservice.object;

import com.valvalia.util.Joiner;

import java.util.ArrayList;
import java.util.List;

abstract class PartitionStrategy {
    
    abstract class Partition implements DBObject {
        
        protected OracleID id;
                
        Partition (String name) {
            
            id = new OracleID(name);
        }
        
        
        public String getDDL() {
            
            // The tablespace is read when the DDL is rendered, not when the partition is built, so
            // setting it on the relation later still takes effect.
            if (relation.tablespace == null) {
                throw new IllegalArgumentException("No tablespace defined");
            }
            
            StringBuffer buffer = new StringBuffer();
            
            buffer.append("partition ");
            buffer.append(id.getName());
            buffer.append(" ");
            buffer.append(getCriteriaDDL());
            buffer.append(" tablespace ");
            buffer.append(relation.tablespace);
            
            return buffer.toString();
        }
        
        public abstract String getCriteriaDDL();
        
        public OracleID getID() {
            
            return id;
        }
    }
    
    protected final Relation relation;
  
    protected final List partitions = new ArrayList();
    
    protected final Column column;

    protected final String type;
    
    PartitionStrategy(Relation relation, Column column, String type) {

        this.relation = relation;
        this.column = column;

        this.type = type;
    }

    protected void addPartition(Partition partition) {
        
        partitions.add(partition);
    }
    
    public String getDDL() {
        
        if (!isValid()) {
            throw new IllegalArgumentException("Partition strategy is invalid");
        }
        
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("\npartition by ");
        buffer.append(type);
        buffer.append(" (");
        // The column's OracleID is appended through its string form rather than getName, giving
        // for example partition by RANGE (column) before the list of partitions.
        buffer.append(column.id);
        buffer.append(")\n(\n");
        
        
        Joiner joiner = new Joiner("\t", ",\n", null);
        
        buffer.append(joiner.join(new DDLList(partitions)));
        
        buffer.append("\n)\n");
        
        return buffer.toString();
    }
    
    public boolean isValid() {
        
        return partitions.size() > 0;
    }
}
