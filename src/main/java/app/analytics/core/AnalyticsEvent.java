package app.analytics.core;

import java.util.Map;

/**
 * An analytics event. Its flags pick the sinks that receive it: a sink asks for the name and the
 * properties under its own flags and gets null properties when the event has none of them.
 */
public interface AnalyticsEvent {
    boolean isEnabled();

    int getFlags();

    boolean hasFlag(int flags);

    boolean hasProperty(String key);

    Map<String, Object> getProperties();

    AnalyticsEvent withProperty(String key, Object value);

    String getName(int flags);

    String describe(int flags);

    Map<String, Object> getPropertiesForFlags(int flags);
}
