package com.valvalia.pm.vmm.service.spi.network.transfer;

/**
 * The entity part of a table definition: the network entity whose data the table holds.
 */
public class ExtendEntityData {
    private String entity = null;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /**
     * The text ends with a space, as in "(entity_name, CELL) ".
     */
    public String toString() {
        return "(entity_name, " + entity + ") ";
    }
}
