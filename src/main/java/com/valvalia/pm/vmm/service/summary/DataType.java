package com.valvalia.pm.vmm.service.summary;

/**
 * The generic type of a KPI's values.
 */
public interface DataType {
    /**
     * @return the one-letter code of the type: I (integer), F (float), S (string), E (enumeration)
     *         or D (date).
     */
    public String getCode();
}
