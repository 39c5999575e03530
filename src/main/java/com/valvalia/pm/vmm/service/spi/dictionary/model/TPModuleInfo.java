/*
 * Holds one module's catalog record as mutable state that callers fill through setters: its
 * identity (id, name, release, compatible release), its descriptive strings, three flags, three
 * times, and two lists linking it to other modules. Nothing is checked on the way in. The required
 * list can be replaced whole or grown one entry at a time with addRequiredTPM.
 * getTPModuleIdentifier copies the four key fields into a separate TPModuleIdentifier, and
 * toString renders every field except the dependent list as one bracketed string.
 */
package com.valvalia.pm.vmm.service.spi.dictionary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A tech pack module as the inventory (the catalog) holds it: its id, name and releases, the
 * vendor, technology and subsystem it is for, its flags and times, and the modules it needs and
 * the modules that need it.
 */
public class TPModuleInfo {
    /**
     * Stays 0 until setID is called, the same value TPModuleIdentifier uses for an id that is not
     * known.
     */
    private int id = 0;
    private String name = null;
    private String release = null;
    private String compatibleRelease = null;
    private String version = null;
    private String vendor = null;
    private String vendorShortName = null;
    private String vendorVersion = null;
    private String technology = null;
    private String techpack = null;
    private String subSystem = null;
    private String dropFile = null;
    private boolean customisedFlag = false;
    private boolean patchedFlag = false;
    /**
     * The uninstalled flag and the three times have setters but no getters, so toString is the
     * only member here that reads them. The times stay 0 until set.
     */
    private boolean uninstalledFlag = false;
    private long installDate = 0;
    private long lastUpdateTime = 0;
    private long patchTime = 0;

    /**
     * The modules this module needs.
     */
    private List<RequiredTPModule> requiredTPMList = new ArrayList<RequiredTPModule>();

    /**
     * The installed modules that need this module.
     */
    private List<TPModuleIdentifier> dependentTPMList = new ArrayList<TPModuleIdentifier>();

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public String getCompatibleRelease() {
        return compatibleRelease;
    }

    public void setCompatibleRelease(String compatibleRelease) {
        this.compatibleRelease = compatibleRelease;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendorShortName() {
        return vendorShortName;
    }

    public void setVendorShortName(String vendorShortName) {
        this.vendorShortName = vendorShortName;
    }

    public String getVendorVersion() {
        return vendorVersion;
    }

    public void setVendorVersion(String vendorVersion) {
        this.vendorVersion = vendorVersion;
    }

    public String getTechnology() {
        return technology;
    }

    public void setTechnology(String technology) {
        this.technology = technology;
    }

    public String getTechpack() {
        return techpack;
    }

    public void setTechpack(String techpack) {
        this.techpack = techpack;
    }

    public String getSubSystem() {
        return subSystem;
    }

    public void setSubSystem(String subSystem) {
        this.subSystem = subSystem;
    }

    public String getDropFile() {
        return dropFile;
    }

    public void setDropFile(String dropFile) {
        this.dropFile = dropFile;
    }

    public boolean isCustomisedFlag() {
        return customisedFlag;
    }

    public void setCustomisedFlag(boolean customisedFlag) {
        this.customisedFlag = customisedFlag;
    }

    public boolean isPatchedFlag() {
        return patchedFlag;
    }

    public void setPatchedFlag(boolean patchedFlag) {
        this.patchedFlag = patchedFlag;
    }

    /**
     * Stores the value later shown as "uninstalled" by toString.
     */
    public void setUninstalleFlag(boolean uninstalledFlag) {
        this.uninstalledFlag = uninstalledFlag;
    }

    public void setInstallDate(long installDate) {
        this.installDate = installDate;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setPatchTime(long patchTime) {
        this.patchTime = patchTime;
    }

    /**
     * Returns the stored list itself, so a caller that adds to or removes from it changes this
     * object.
     */
    public List<RequiredTPModule> getRequiredTPMList() {
        return requiredTPMList;
    }

    /**
     * Keeps the given list itself, not a copy, and addRequiredTPM then appends to that same list.
     * A null argument makes addRequiredTPM throw NullPointerException, while toString still works
     * and prints "null" for the list.
     */
    public void setRequiredTPMList(List requiredTPMList) {
        this.requiredTPMList = requiredTPMList;
    }

    public void addRequiredTPM(RequiredTPModule requiredTPM) {
        requiredTPMList.add(requiredTPM);
    }

    public List<TPModuleIdentifier> getDependentTPMList() {
        return dependentTPMList;
    }

    /**
     * Keeps the given list itself, not a copy. This list is not part of toString.
     */
    public void setDependentTPMList(List dependentTPMList) {
        this.dependentTPMList = dependentTPMList;
    }

    /**
     * The key of this module: id, name, release and compatible release.
     */
    public TPModuleIdentifier getTPModuleIdentifier() {
        // Builds a new identifier on each call from the current id, name, release and compatible
        // release. It is a snapshot, so a later setID or setRelease does not change an identifier
        // already returned.
        return new TPModuleIdentifier(id, name, release, compatibleRelease);
    }

    public String toString() {
        // With id 3, name "CORE" and one required module, the string begins "[ (id, 3) (name,
        // CORE) (release, ..." and ends "(required, [(id, 0) (name, ...) ...]) ]". Each required
        // entry prints through the toString it inherits from TPModuleIdentifier, and the list adds
        // its own square brackets.
        return "[ (id, " + id + ") (name, " + name + ") (release, " + release
                + ") (compatible_release, " + compatibleRelease + ") (version, " + version
                + ") (vendor, " + vendor + ") (vendor_short_name, " + vendorShortName
                + ") (vendor_version, " + vendorVersion + ") (technology, " + technology
                + ") (techpack, " + techpack + ") (subsystem, " + subSystem
                + ") (drop_file, " + dropFile + ") (customised, " + customisedFlag
                + ") (patched, " + patchedFlag + ") (uninstalled, " + uninstalledFlag
                + ") (install_time, " + installDate + ") (last_update, " + lastUpdateTime
                + ") (patch_time, " + patchTime + ") (required, " + requiredTPMList + ") ]";
    }
}
