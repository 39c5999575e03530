/*
 * Mutable holder for one child-to-parent link, with every field starting null. Equality compares
 * all nine fields, while the hash uses only child, parent and context.
 */
package com.valvalia.pm.vmm.service.spi.network.transfer;

import java.util.Objects;

/**
 * A link from a child entity to its parent in a context, with the descriminators (technology,
 * vendor, subsystem, qualifier) of that context. Links with the same values are equal, which the
 * upgrade check relies on to pair the links of the new version with the installed ones.
 */
public class CreateEntityLinkData {
    /**
     * A link held in a HashSet or HashMap must not have child, parent or context changed after
     * insertion, because its hash would change and the link could no longer be found.
     */
    private String child = null;
    private String parent = null;
    private String context = null;
    private String label = null;
    private String parseKey = null;
    private String technology = null;
    private String vendor = null;
    private String subsystem = null;
    private String qualifier = null;

    public String getChild() {
        return child;
    }

    public void setChild(String child) {
        this.child = child;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getParseKey() {
        return parseKey;
    }

    public void setParseKey(String parseKey) {
        this.parseKey = parseKey;
    }

    public String getTechnology() {
        return technology;
    }

    public void setTechnology(String technology) {
        this.technology = technology;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getSubsystem() {
        return subsystem;
    }

    public void setSubsystem(String subsystem) {
        this.subsystem = subsystem;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    /**
     * Compares every field with Objects.equals, so two nulls match: a link with a null vendor
     * equals one with a null vendor, but not one whose vendor is set.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CreateEntityLinkData)) {
            return false;
        }
        CreateEntityLinkData other = (CreateEntityLinkData) obj;
        return Objects.equals(child, other.child) && Objects.equals(parent, other.parent)
                && Objects.equals(context, other.context) && Objects.equals(label, other.label)
                && Objects.equals(parseKey, other.parseKey) && Objects.equals(technology, other.technology)
                && Objects.equals(vendor, other.vendor) && Objects.equals(subsystem, other.subsystem)
                && Objects.equals(qualifier, other.qualifier);
    }

    /**
     * Hashes only child, parent and context, a subset of what equals compares, so equal links
     * always hash alike. Links that differ only in label, parse key or the discriminators land in
     * the same bucket and are told apart by equals.
     */
    public int hashCode() {
        return Objects.hash(child, parent, context);
    }

    /**
     * Leaves out label and parse key, so two unequal links can print the same text.
     */
    public String toString() {
        return "(child, " + child + ") (parent, " + parent + ") (context, " + context + ") (technology, "
                + technology + ") (vendor, " + vendor + ") (subsystem, " + subsystem + ") (qualifier, "
                + qualifier + ")";
    }
}
