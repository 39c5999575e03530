/*
 * An abstract partition clause rendered as partition, then the name, then the tablespace of the
 * strategy's relation, then the subclass criteria; subclasses set name. PartitionStrategy's inner
 * Partition places the criteria before the tablespace instead.
 */
package com.valvalia.vmm.dbservice.object;

public abstract class Partition implements DBObject {

    private final PartitionStrategy strategy;
    
    protected  String name;
    
    Partition (PartitionStrategy strategy) {
        
        this.strategy = strategy;
    }
    
    @Override
    public String getDDL() {
        
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("partition ");
        buffer.append(name);
        buffer.append(" tablespace ");
        buffer.append(strategy.relation.tablespace);
        buffer.append(" ");
        buffer.append(getCriteriaDDL());
        
        return buffer.toString();
    }
    
    public abstract String getCriteriaDDL();
}
