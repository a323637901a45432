package com.seldezo.ui;

import androidx.annotation.NonNull;
import events.Event;

/**
 * Callbacks a screen receives for showing, reloading, closing and loading events.
 */
public interface EventListener {
    void showItem(@NonNull Event event);
    void reload();

    void showContent();
    void dismiss();
    void close2();
    void showMessage(@NonNull String message);
    void setLoading(boolean flag);
}
