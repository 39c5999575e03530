/*
 * A plain bean with three string properties that each start null. Every setter stores its argument
 * as given, null or empty included, without checking or trimming it, and every getter returns the
 * stored value.
 */
package com.valvalia.pm.vmm.service.spi.descriminator.model;

/**
 * Describes a vendor, technology, subsystem or qualifier: its name, short name and description.
 */
public class DescriminatorData {
    private String name = null;
    private String shortName = null;
    private String description = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
