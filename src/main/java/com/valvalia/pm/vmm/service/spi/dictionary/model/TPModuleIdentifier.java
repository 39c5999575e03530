package com.valvalia.pm.vmm.service.spi.dictionary.model;

/**
 * The key of a tech pack module: its catalog id (0 when not known), its name, its release and the
 * oldest release it is compatible with. The releases may be null when only the name matters.
 */
public class TPModuleIdentifier {
    /**
     * The fields are protected. RequiredTPModule sets compatibleRelease directly, and this class
     * has no setters of its own.
     */
    protected int id = 0;
    protected String name = null;
    protected String release = null;
    protected String compatibleRelease = null;

    public TPModuleIdentifier(String name, String release, String compatibleRelease) {
        this(0, name, release, compatibleRelease);
    }

    public TPModuleIdentifier(int id, String name, String release, String compatibleRelease) {
        this.id = id;
        this.name = name;
        this.release = release;
        this.compatibleRelease = compatibleRelease;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRelease() {
        return release;
    }

    public String getCompatibleRelease() {
        return compatibleRelease;
    }

    public String toString() {
        // Null fields print as "null", and an unknown id prints as 0.
        return "(id, " + id + ") (name, " + name + ") (release, " + release
                + ") (compatible_release, " + compatibleRelease + ")";
    }
}
