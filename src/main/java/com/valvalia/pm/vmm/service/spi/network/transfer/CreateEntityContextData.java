package com.valvalia.pm.vmm.service.spi.network.transfer;

/**
 * A context in which entities are linked, with its usage.
 */
public class CreateEntityContextData {
    private String name = null;
    private String use = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUse() {
        return use;
    }

    /**
     * The usage is stored as given. Both fields stay null until they are set.
     */
    public void setUse(String use) {
        this.use = use;
    }
}
