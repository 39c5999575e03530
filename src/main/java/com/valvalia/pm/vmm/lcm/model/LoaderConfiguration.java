package com.valvalia.pm.vmm.lcm.model;

/**
 * The loader configuration of a data source: the ruleset its loader runs.
 */
public class LoaderConfiguration {

    private final String datasourceName;

    private final int rulesetId;

    /**
     * Both values are final, fixed here for the life of the object.
     */
    public LoaderConfiguration(String datasourceName, int rulesetId) {
        this.datasourceName = datasourceName;
        this.rulesetId = rulesetId;
    }
}
