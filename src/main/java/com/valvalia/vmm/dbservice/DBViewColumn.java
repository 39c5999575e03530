package com.valvalia.vmm.dbservice;

/**
 * A column as it appears in a view: the view selects the column named by getViewColumnName and
 * exposes it under getViewAliasName.
 */
public interface DBViewColumn {

    public String getViewColumnName();

    /**
     * The name the view exposes the column under, which may differ from getViewColumnName.
     */
    public String getViewAliasName();
}
