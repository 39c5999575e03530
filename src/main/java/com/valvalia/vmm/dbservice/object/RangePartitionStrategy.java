/*
 * Range partitioning: each added partition stores an upper bound already formatted by the
 * partitioning column, and renders values less than (bound).
 */
package com.valvalia.vmm.dbservice.object;

public class RangePartitionStrategy extends PartitionStrategy {

    class RangePartition extends PartitionStrategy.Partition {

        private final Object max;
        
        RangePartition (String name, Object max) {
            super (name);
            
            // Formatting happens once, at construction: for a column whose format turns 100 into
            // 100, the criteria read values less than (100).
            this.max = column.format(max);
        }

        public String getCriteriaDDL() {
            
            return "values less than (" + max + ")";
        }
        
        public boolean isValid() {
            return max != null;
        }
    }

    RangePartitionStrategy(Relation relation, Column column) {
        super(relation, column, "RANGE");
    }
    
    public void  addPartition (String name, Object max) {
        
        super.addPartition (new RangePartition(name, max));
    }
}
