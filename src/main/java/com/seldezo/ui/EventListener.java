package com.seldezo.ui;

import annotations.NonNull2;
import events.Event;

/**
 * Callbacks a screen receives for showing, reloading, closing and loading events.
 */
public interface EventListener {
    void showItem(@NonNull2 Event event);
    void reload();

    void showContent();
    void dismiss();
    void close2();
    void showMessage(@NonNull2 String message);
    void setLoading(boolean flag);
}
