/*
 * Describes an index over columns of a Relation and renders its CREATE INDEX statement. An index
 * enters the relation's index map only when a column is added, keyed by the name given through
 * setName. The DDL instead names it through getUniqueName: the relation name, a separator, and a
 * hex digest of the column names. The tablespace starts as the relation's, and getDDL falls back
 * to the relation's again if it is null.
 */
package com.valvalia.vmm.dbservice.object;

import com.watchmark.common.util.Digester;

public class Index extends Cols implements DBObject{
   
    static final long serialVersionUID = 1344844706976055600L;
   
    private final boolean unique;
    
    private OracleID id;

    private String tablespace;

    public Index(Relation relation, boolean unique) {
        super(relation);
        
        this.unique = unique;
        
        tablespace = relation.tablespace;
    }

    public void setName(String name) {
        
        if (name == null) {
            throw new IllegalArgumentException("Index name cannot be null");
        }
        
        id = new OracleID(name);
    }

    public String getUniqueName() {
        
        return getUniqueName(null);
    }
    
    public String getUniqueName(String suffix) {
        
        String base = relation.getID().getName();
        Digester digester = new Digester();
        digester.accumulate(getNames());
        
        // Example: on relation SALES with no suffix, the name is SALES_ followed by the digest hex
        // of the column names, and OracleID then applies its own name handling.
        return new OracleID(base + (suffix != null ? suffix : "_") + digester.get16BitDigestHex()).getName();
    }
    
    public void setTableSpace(String tablespace) {
        this.tablespace = tablespace;
    }

    public OracleID getID() {
        
        return id;
    }

    public String getDDL() {
        
        if (!isValid()) {
            throw new IllegalArgumentException("index is invalid");
        }
        OracleID table = relation.getID();

        if (tablespace == null) {
            tablespace = relation.tablespace;
        }

        StringBuffer buffer = new StringBuffer();
        
        buffer.append("\ncreate ");
        buffer.append(unique ? "unique index " : "index ");
        buffer.append(getUniqueName());
        buffer.append(" on ");
        buffer.append(table.getName());
        buffer.append(" (");
        buffer.append(getNames());
        buffer.append(")");
        if (tablespace != null) {
            buffer.append(" tablespace ");
            buffer.append(tablespace);
        }

        return buffer.toString();
    }
    
    
    public void addColumn(Column column) {
        
        super.addColumn(column);
        
        // Each added column puts the index again under its current id, so several columns still
        // leave a single map entry. The name must be set before the first column is added.
        relation.addIndex(this);
    }
}
