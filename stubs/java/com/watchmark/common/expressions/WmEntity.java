/*
 * Stand-in for the KPI expression library's entity (com.watchmark.common.expressions), which is
 * not available: one wmn_entity row.
 */
package com.watchmark.common.expressions;

public class WmEntity {
    private final int id;
    private final String name;
    private final String fdnAttr;

    public WmEntity(int id, String name, String fdnAttr) {
        this.id = id;
        this.name = name;
        this.fdnAttr = fdnAttr;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The primary-key (FDN) attribute of the entity's table. */
    public String getFdnAttr() {
        return fdnAttr;
    }
}
