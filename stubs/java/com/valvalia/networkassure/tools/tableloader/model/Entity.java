/*
 * Stand-in for the network-assurance table loader's entity model (not available): one entity
 * type of a hierarchy and the number of instances to generate for it.
 */
package com.valvalia.networkassure.tools.tableloader.model;

public class Entity {
    private final String name;
    private final int count;

    public Entity(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
