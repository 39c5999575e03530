/*
 * Stand-in for the platform's field group constants (com.watchmark.common.util), which are not
 * available. EXT is the extended attributes group; its code and name are those of the seeded
 * wmd_field_group row (EXT, 'Extended Attributes').
 */
package com.watchmark.common.util;

public final class FieldGroup {
    public static final FieldGroup EXT = new FieldGroup("EXT", "Extended Attributes");

    private final String code;
    private final String name;

    private FieldGroup(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The short code, as in wmd_field_group.field_group_short. */
    public String getCode() {
        return code;
    }

    /** The name, as in wmd_field_group.field_group_name. */
    public String getName() {
        return name;
    }

    public String toString() {
        return code;
    }
}
