package com.valvalia.pm.vmm.service.spi.descriminator.transfer;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;

/**
 * The vendor part of a field definition. The subclass stores the vendor; this class copies it
 * between fields and shows it in the string form.
 */
public abstract class ExtendVendorData {
    protected static final CTLogger logger = LoggingManager.getLogger(ExtendVendorData.class);

    public abstract String getVendor();

    public abstract void setVendor(String vendor);

    /**
     * Copies the vendor fields of the other field into this one.
     */
    protected void copyVendorFields(ExtendVendorData other) {
        // This goes through the abstract getter and setter, so the subclass decides where the
        // vendor is stored. A null other throws NullPointerException.
        setVendor(other.getVendor());
    }

    public String toString() {
        // A vendor that was never set prints as "(vendor, null) ".
        return "(vendor, " + getVendor() + ") ";
    }
}
