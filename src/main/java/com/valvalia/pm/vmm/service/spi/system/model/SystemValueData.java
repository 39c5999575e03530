/*
 * Mutable name and value pair; both start null and are stored unchecked. SystemValueException
 * reads the name for its message.
 */
package com.valvalia.pm.vmm.service.spi.system.model;

/**
 * A system variable: a name and its value.
 */
public class SystemValueData {
    private String name = null;
    private String value = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
