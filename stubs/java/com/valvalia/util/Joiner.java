/*
 * Stand-in for the utility joiner (com.valvalia.util), which is not available: renders a list as
 * text, each element (its toString()) after the prefix, the separator between elements, and the
 * suffix at the end unless it is null.
 */
package com.valvalia.util;

import java.util.Iterator;
import java.util.List;

public class Joiner {
    private final String prefix;
    private final String separator;
    private final String suffix;

    public Joiner(String prefix, String separator, String suffix) {
        this.prefix = prefix;
        this.separator = separator;
        this.suffix = suffix;
    }

    public String join(List elements) {
        StringBuffer buffer = new StringBuffer();
        for (Iterator it = elements.iterator(); it.hasNext();) {
            if (prefix != null) {
                buffer.append(prefix);
            }
            buffer.append(it.next());
            if (it.hasNext() && separator != null) {
                buffer.append(separator);
            }
        }
        if (suffix != null) {
            buffer.append(suffix);
        }
        return buffer.toString();
    }
}
