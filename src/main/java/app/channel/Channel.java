/*
 * Represents a channel as a sortable entry with a name and a timestamp; it parses JSON arrays into
 * a list sorted on "name" and writes itself out by name only.
 */
package app.channel;

import app.util2.JsonUtils;
import app.util2.SortableEntry;
import app.util2.SortedObjectList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Channel extends SortableEntry {
    public Channel(String name, long timestamp) {
        super(name, timestamp);
    }

    public static SortedObjectList fromJsonArray(JSONArray array) {
        return JsonUtils.parseList(array, "name");
    }

    public final JSONObject toJson() {
        // Only the name is written; the timestamp given to the constructor is not serialized here.
        return JsonUtils.toJson(getName());
    }

    @Override
    public final String toString() {
        return "channel " + this.name;
    }
}
