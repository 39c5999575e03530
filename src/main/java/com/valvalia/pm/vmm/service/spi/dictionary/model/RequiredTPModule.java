package com.valvalia.pm.vmm.service.spi.dictionary.model;

/**
 * A module that a tech pack needs: declared in main.xml with the release it needs, or read back
 * from the inventory with the compatible release of that dependency.
 */
public class RequiredTPModule extends TPModuleIdentifier {
    public RequiredTPModule(String name, String release) {
        // A module declared in main.xml gets id 0, the same value TPModuleIdentifier uses for an
        // unknown id.
        this(0, name, release);
    }

    public RequiredTPModule(int id, String name, String release) {
        // The compatible release starts as null and is only filled in through
        // setCompatibleRelease.
        super(id, name, release, null);
    }

    public void setCompatibleRelease(String compatibleRelease) {
        this.compatibleRelease = compatibleRelease;
    }
}
