package com.valvalia.vmm.dbservice.object;

/**
 * An Oracle identifier. The name is kept the way Oracle stores an unquoted identifier: trimmed, in
 * upper case and at most 30 characters long, so two ids are equal when Oracle would take them for
 * the same name. An id without a name is anonymous and equals only itself.
 */
public class OracleID {

    /** The longest identifier Oracle accepts */
    public static final int MAX_LENGTH = 30;

    private final String name;

    public OracleID(String name) {
        this.name = normalise(name);
    }

    private static String normalise(String name) {

        if (name == null) {
            return null;
        }
        // Upper case, as Oracle folds unquoted names, so "cell_id" and "CELL_ID" are one id.
        String normalised = name.trim().toUpperCase();
        if (normalised.length() == 0) {
            // A blank name is anonymous, like null.
            return null;
        }
        if (normalised.length() > MAX_LENGTH) {
            // Longer names are cut, so two names that share their first 30 characters become
            // equal.
            normalised = normalised.substring(0, MAX_LENGTH);
        }
        return normalised;
    }

    public String getName() {
        return name;
    }

    public boolean isAnnonymous() {
        return name == null;
    }

    /**
     * The clause naming the object, for example "CONSTRAINT CELL_TAB_PK ", with a trailing space so
     * the rest of the definition can follow. An anonymous id gives an empty string and Oracle names
     * the object itself.
     */
    public String getDDL(String keyword) {

        if (isAnnonymous()) {
            return "";
        }
        return keyword + " " + name + " ";
    }

    /**
     * True when the name is a valid unquoted Oracle identifier: a letter followed by letters,
     * digits, '_', '$' or '#', at most 30 characters.
     */
    public static boolean isValid(String name) {

        // Checks the text as given, not the normalised name: surrounding blanks or more than 30
        // characters fail here, although the constructor accepts them.
        if (name == null || name.length() == 0 || name.length() > MAX_LENGTH) {
            return false;
        }
        if (!isLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!isLetter(c) && !(c >= '0' && c <= '9') && c != '_' && c != '$' && c != '#') {
                return false;
            }
        }
        return true;
    }

    private static boolean isLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OracleID)) {
            return false;
        }
        OracleID other = (OracleID) obj;
        // An anonymous id is unequal to every other object, even another anonymous id.
        return name != null && name.equals(other.name);
    }

    public int hashCode() {
        // The identity hash for anonymous ids keeps hashCode in line with equals.
        return name != null ? name.hashCode() : System.identityHashCode(this);
    }

    public String toString() {
        return name;
    }
}
