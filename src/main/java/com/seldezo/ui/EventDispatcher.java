/*
 * Static hooks for screen lifecycle and state events, each taking the listener concerned. Every
 * method body is empty, so a call to any of them has no effect.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import events.Event;

public final class EventDispatcher {
    public static void onStart(EventListener eventListener) {}

    public static void onStop(EventListener eventListener) {}

    public static void onResume(EventListener eventListener) {}

    public static void onNameChanged(EventListener eventListener, @NonNull String name) {}

    public static void onFlagChanged(EventListener eventListener, boolean flag) {}

    public static void onItemChanged(EventListener eventListener, @NonNull Event event) {}

    public static void onReset(EventListener eventListener) {}
}
