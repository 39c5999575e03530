/*
 * Stand-in for the platform string tokenizer (com.comnitel.util), which is not available:
 * splits a string at any of the delimiter characters, skipping empty tokens.
 */
package com.comnitel.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class FastTokenizer {
    private final String delimiters;

    public FastTokenizer(String delimiters) {
        this.delimiters = delimiters;
    }

    /**
     * Gives the tokens of the text, as Strings in their order.
     */
    public ArrayList parse(String text) {
        ArrayList tokens = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(text, delimiters);
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        return tokens;
    }
}
