/*
 * Stand-in for the column-name mangler library (com.valvalia.util.mangler), which is not
 * available: one KPI to alias, and the alias the mangler gives it.
 */
package com.valvalia.util.mangler;

public class KPIColumnDesc {
    private String entityName;
    private String fullName;
    private String alias;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAlias() {
        return alias;
    }

    void setAlias(String alias) {
        this.alias = alias;
    }
}
