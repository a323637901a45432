package com.seldezo.ui;

import androidx.annotation.NonNull;
import events.Event;

/**
 * Callbacks a screen receives for showing, reloading, closing and loading events. Each one is
 * empty unless overridden (as in EventDispatcher), so a listener implements only what it needs.
 */
public interface EventListener {
    default void showItem(@NonNull Event event) {}
    default void reload() {}

    default void showContent() {}
    default void dismiss() {}
    default void close2() {}
    default void showMessage(@NonNull String message) {}
    default void setLoading(boolean flag) {}
}
