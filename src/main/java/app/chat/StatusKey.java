/*
 * Holds a status type and a whitespace-flattened name, with -1 and "" meaning unset. matches
 * compares a key against a type and a name.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.channel.ChatEntry;
import app.util2.StringUtils;

final class StatusKey {
    private int type = -1;
    private String name = "";

    public StatusKey() {}

    public final void clear() {
        this.type = -1;
        this.name = "";
    }

    public final void set(int type, String name) {
        this.type = type;
        this.name = normalizeName(name);
    }

    public static boolean matches(StatusKey key, int type, String name) {
        // A null key never matches. Type 0 matches on type alone; any other type also needs both
        // names to be equal after normalizing each side the same way.
        boolean typeOk = key != null && key.type == type && (key.type == 0 || normalizeName(key.name).compareTo(normalizeName(name)) == 0);
        return typeOk;
    }

    static String normalizeName(String name) {
        name = StringUtils.flattenWhitespace(name);
        // Null becomes "", so stored names are never null.
        return name == null ? "" : name;
    }

    public final String getName() {
        return this.name;
    }

    public final int getType() {
        return this.type;
    }

    @Override
    @NonNull
    public final String toString() {
        return ChatEntry.statusName(this.type);
    }
}
