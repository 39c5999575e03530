package com.valvalia.pm.vmm.service.spi.dictionary.model;

/**
 * A field group: its short name (the code the fields refer to) and its full name.
 */
public class FieldGroupData {
    /**
     * Both names start as null. Nothing here requires either to be set or keeps short names
     * unique.
     */
    private String shortName = null;
    private String fullName = null;

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
