package app.util2;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core2.ArrayList2;
import app.ui.ProxyEndpoint;

/**
 * JSON helpers for the stored models. The put methods leave a key out when its value is the
 * default (null, empty, false, 0), so readers fall back to their opt defaults. The read methods take
 * option bits: READ_SINGLE accepts a lone string where an array is expected, READ_SPLIT splits such
 * a string at commas, READ_SKIP_EMPTY drops empty items.
 */
public final class JsonUtils {
    public static final int READ_SINGLE = 1;
    public static final int READ_SPLIT = 2;
    public static final int READ_SKIP_EMPTY = 4;

    private JsonUtils() {
    }

    /**
     * The strings of value (an array, or a lone string as the options allow); null when there are
     * none.
     */
    @Nullable
    public static String[] toStringArray(@Nullable Object value, int options) {
        List<String> list = toStringList(value, options);
        return list == null || list.isEmpty() ? null : list.toArray(new String[0]);
    }

    @Nullable
    public static String[] parseStringArray(@Nullable Object value, int options) {
        return toStringArray(value, options);
    }

    @Nullable
    public static List<String> toStringList(@Nullable Object value, int options) {
        ArrayList<String> list = new ArrayList<>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item == null || item == JSONObject.NULL) continue;
                add(list, item.toString(), options);
            }
        } else if (value instanceof String && (options & READ_SINGLE) != 0) {
            String text = (String) value;
            if ((options & READ_SPLIT) != 0) {
                for (String part : text.split(",")) add(list, part.trim(), options);
            } else {
                add(list, text, options);
            }
        } else {
            return null;
        }
        return list;
    }

    private static void add(List<String> list, String item, int options) {
        if ((options & READ_SKIP_EMPTY) != 0 && item.isEmpty()) return;
        list.add(item);
    }

    /**
     * The strings of value as a list (never null; empty when there are none).
     */
    public static List<String> parseList(@Nullable Object value, int options) {
        List<String> list = toStringList(value, options);
        return list != null ? list : new ArrayList<>();
    }

    /**
     * The non-empty key strings of the objects in array.
     */
    public static SortedObjectList parseList(@Nullable JSONArray array, String key) {
        ArrayList2 list = new ArrayList2();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            String name = item != null ? item.optString(key, "") : "";
            if (!name.isEmpty()) list.add(name);
        }
        return list;
    }

    /**
     * The endpoints in the array under key that have a host; null when there are none.
     */
    @Nullable
    public static ProxyEndpoint[] parseEndpoints(@Nullable JSONObject json, String key) {
        JSONArray array = json != null ? json.optJSONArray(key) : null;
        if (array == null) return null;
        ArrayList<ProxyEndpoint> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ProxyEndpoint endpoint = new ProxyEndpoint(array.optString(i), false);
            if (endpoint.hasHost()) list.add(endpoint);
        }
        return list.isEmpty() ? null : list.toArray(new ProxyEndpoint[0]);
    }

    /**
     * {"name": name}.
     */
    public static JSONObject nameObject(String name) {
        JSONObject json = new JSONObject();
        putQuietly(json, "name", name);
        return json;
    }

    public static JSONObject toJson(String name) {
        return nameObject(name);
    }

    /**
     * Puts value as it is; a null value removes the key. Throws as JSONObject.put does (a
     * non-finite number), so the caller decides what a failed put means.
     */
    public static void put(JSONObject json, String key, @Nullable Object value) throws JSONException {
        json.put(key, value);
    }

    /**
     * put for the helpers below: a failed put leaves the key out.
     */
    private static void putQuietly(JSONObject json, String key, @Nullable Object value) {
        try {
            put(json, key, value);
        } catch (JSONException ignored) {
        }
    }

    public static void putString(JSONObject json, String key, @Nullable String value) {
        if (value != null && !value.isEmpty()) putQuietly(json, key, value);
    }

    public static void putBoolean(JSONObject json, String key, boolean value) {
        if (value) putQuietly(json, key, true);
    }

    public static void putLong(JSONObject json, String key, long value) {
        if (value != 0) putQuietly(json, key, value);
    }

    public static void putStringArray(JSONObject json, String key, @Nullable String[] values) {
        if (values == null || values.length == 0) return;
        JSONArray array = new JSONArray();
        for (String value : values) array.put(value);
        putQuietly(json, key, array);
    }

    /**
     * Like putStringArray, but an empty array is written as [] and only null leaves the key out.
     */
    public static void putNullableStringArray(JSONObject json, String key, @Nullable String[] values) {
        if (values == null) return;
        JSONArray array = new JSONArray();
        for (String value : values) array.put(value);
        putQuietly(json, key, array);
    }

    /**
     * The strings joined with commas, as one string (read back with READ_SINGLE | READ_SPLIT).
     */
    public static void putJoinedStringArray(JSONObject json, String key, @Nullable String[] values) {
        if (values == null || values.length == 0) return;
        putQuietly(json, key, String.join(",", values));
    }
}
