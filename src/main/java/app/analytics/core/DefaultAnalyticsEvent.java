package app.analytics.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event with a name, flags and properties in insertion order. It starts with DEFAULT_FLAG set;
 * clearDefaultFlag() sends it only to the sinks named by the flags added.
 */
public class DefaultAnalyticsEvent implements AnalyticsEvent {
    /** The flag of the general sink (Firebase). */
    public static final int DEFAULT_FLAG = 2;

    private final String name;
    private final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
    private int flags = DEFAULT_FLAG;

    public DefaultAnalyticsEvent(String name) {
        this.name = name;
    }

    public DefaultAnalyticsEvent addFlags(int flags) {
        this.flags |= flags;
        return this;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public DefaultAnalyticsEvent clearDefaultFlag() {
        flags &= ~DEFAULT_FLAG;
        return this;
    }

    /** Drops the properties added so far. */
    public void prepare() {
        properties.clear();
    }

    public DefaultAnalyticsEvent addProperty(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    @Override
    public AnalyticsEvent withProperty(String key, Object value) {
        return addProperty(key, value);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public boolean hasFlag(int flags) {
        return (this.flags & flags) != 0;
    }

    @Override
    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String getName(int flags) {
        return name;
    }

    /** Null when the event has none of the given flags; masked values are unwrapped. */
    @Override
    public Map<String, Object> getPropertiesForFlags(int flags) {
        if (!hasFlag(flags)) {
            return null;
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey(), value instanceof MaskedValue ? ((MaskedValue) value).getValue() : value);
        }
        return result;
    }

    @Override
    public String describe(int flags) {
        return getName(flags) + " " + getPropertiesForFlags(flags);
    }

    @Override
    public String toString() {
        return describe(flags);
    }
}
