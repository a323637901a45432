/*
 * Splits a '#'-separated string into tokens, reading each token's first character as its kind and
 * the rest, with '-' turned into '.', as its value. Single-valued kinds fill named key fields, and
 * list kinds append to items. A caller then walks items with hasMore, current and advance, which
 * share the index cursor. The legacy flag chooses between two token vocabularies, and parse
 * returns null unless at least one list item was found.
 */
package app.ui;

import java.util.ArrayList;

import androidx.annotation.Nullable;

/**
 * Simple parser for '#'-separated tokens whose first character gives the token kind.
 */
public final class ParsedTokens {

    /**
     * List values in input order. Stays null until addItem stores the first one, which is why
     * hasMore checks for null.
     */
    private ArrayList items;
    private String domainKey;
    private String pathKey;
    private String sessionKey;
    private String contactKey;
    private String resultKey;
    private String userKey;
    /**
     * Cursor shared by hasMore, current and advance; it starts at zero and only advance moves it.
     */
    private int index = 0;

    private void addItem(String item) {
        if (item == null || item.isEmpty()) return;
        if (items == null) items = new ArrayList();
        items.add(item);
    }

    /**
     * Null or empty input returns null. A later token of the same single-valued kind overwrites an
     * earlier one, while list tokens accumulate.
     */
    public static ParsedTokens parse(String input, boolean legacy) {
        if (input == null || input.isEmpty()) return null;

        String[] parts = input.split("#");
        ParsedTokens result = new ParsedTokens();

        for (String token : parts) {
            if (token == null) continue;
            // A token needs a kind character plus at least one value character, so empty pieces
            // from "##" and bare kinds like "u" are dropped.
            if (token.length() < 2) continue;
            char kind = token.charAt(0);
            // Legacy input knows only u, d, c and w. Its list kind is 'w', only it sets domainKey,
            // and unknown kinds are ignored.
            if (legacy) {
                switch (kind) {
                    case 'u':
                        result.userKey = decodeValue(token);
                        break;
                    case 'd':
                        result.domainKey = decodeValue(token);
                        break;
                    case 'c':
                        result.contactKey = decodeValue(token);
                        break;
                    case 'w':
                        result.addItem(decodeValue(token));
                        break;
                }
                // Skips the second switch, so legacy input never sets pathKey, sessionKey or
                // resultKey and never treats 'l' as a list kind.
                continue;
            }

            // Current format: the list kind is 'l', p, s and r fill the path, session and result
            // keys, and 'd' is ignored.
            switch (kind) {
                case 'u':
                    result.userKey = decodeValue(token);
                    break;
                case 'p':
                    result.pathKey = decodeValue(token);
                    break;
                case 's':
                    result.sessionKey = decodeValue(token);
                    break;
                case 'c':
                    result.contactKey = decodeValue(token);
                    break;
                case 'l':
                    result.addItem(decodeValue(token));
                    break;
                case 'r':
                    result.resultKey = decodeValue(token);
                    break;
            }
        }

        // Example: "uabc#cdef" has no list token, so parse returns null even though userKey and
        // contactKey were read.
        if (result.items == null) return null;
        return result;
    }

    public String getContactKey() {
        return contactKey;
    }

    public String getDomainKey() {
        return domainKey;
    }

    public String getPathKey() {
        return pathKey;
    }

    public String getResultKey() {
        return resultKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getUserKey() {
        return userKey;
    }

    /**
     * Call before current; it stays true while the cursor still points inside items.
     */
    public boolean hasMore() {
        return items != null && items.size() > index;
    }

    @Nullable
    public String current() {
        // Past the end yields null rather than an index error.
        if (index >= items.size()) {
            return null;
        }
        return (String) items.get(index);
    }

    public void advance() {
        index ++;
    }

    /**
     * Drops the kind character and turns every '-' into '.', so the token "lx-y" gives "x.y".
     */
    private static String decodeValue(String token) {
        String raw = token.substring(1);
        return raw.replace('-', '.');
    }
}
