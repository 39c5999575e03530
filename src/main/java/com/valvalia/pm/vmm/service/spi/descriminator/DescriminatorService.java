/*
 * Each create method takes an array of descriminator records and reports failure through its own
 * exception, built from the SQL error and the record that failed, so its message gives that
 * record's name; deletion goes by tech pack instead of by record.
 */
package com.valvalia.pm.vmm.service.spi.descriminator;

import com.valvalia.pm.vmm.service.spi.descriminator.exception.CreateQualifierException;
import com.valvalia.pm.vmm.service.spi.descriminator.exception.CreateSubsystemException;
import com.valvalia.pm.vmm.service.spi.descriminator.exception.CreateTechnologyException;
import com.valvalia.pm.vmm.service.spi.descriminator.exception.CreateVendorException;
import com.valvalia.pm.vmm.service.spi.descriminator.exception.DeleteTechnologyException;
import com.valvalia.pm.vmm.service.spi.descriminator.model.DescriminatorData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;

/**
 * Creates the descriminators (vendors, technologies, qualifiers and subsystems) that a tech pack
 * declares, and deletes the technologies of a tech pack.
 */
public interface DescriminatorService {
    /**
     * The vendor that fails is passed to CreateVendorException, whose message gives its name and
     * the SQL error text.
     */
    public void createVendors(DescriminatorData[] vendors) throws CreateVendorException;

    public void createTechnologies(DescriminatorData[] technologies) throws CreateTechnologyException;

    public void createQualifiers(DescriminatorData[] qualifiers) throws CreateQualifierException;

    public void createSubsystems(DescriminatorData[] subsystems) throws CreateSubsystemException;

    /**
     * DeleteTechnologyException carries only the SQL cause, so its message names no technology.
     */
    public void deleteTechnology(TPModuleInfo tpModuleInfo) throws DeleteTechnologyException;
}
