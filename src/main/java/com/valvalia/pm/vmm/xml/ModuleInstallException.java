package com.valvalia.pm.vmm.xml;

/**
 * A tech-pack module could not be installed. It may name the tech pack it concerns, which the
 * install audit then prefers over the tech pack being processed.
 */
public class ModuleInstallException extends Exception {

    private static final long serialVersionUID = 3425878310527427614L;

    /**
     * The tech pack the failure concerns, or null when not given.
     */
    private final String techpackName;

    public ModuleInstallException(String message) {
        // Delegates with no tech pack name, so getTechpackName returns null and the install audit
        // uses the tech pack being processed.
        this(message, null);
    }

    public ModuleInstallException(String message, String techpackName) {
        super(message);
        this.techpackName = techpackName;
    }

    /**
     * @return the tech pack name given to the constructor, or null
     */
    public String getTechpackName() {
        return techpackName;
    }
}
