/*
 * Contract for setting system variables in a batch and removing them one by one by name. Both
 * calls report failure as SystemValueException.
 */
package com.valvalia.pm.vmm.service.spi.system;

import com.valvalia.pm.vmm.service.spi.system.exception.SystemValueException;
import com.valvalia.pm.vmm.service.spi.system.model.SystemValueData;

/**
 * Sets and removes the system variables.
 */
public interface SystemService {
    public void addSystemValue(SystemValueData[] systemValues) throws SystemValueException;

    /**
     * Removal takes only the name, and the matching exception constructor carries no failed item.
     */
    public void removeSystemValue(String valueName) throws SystemValueException;
}
