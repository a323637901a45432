/*
 * Status observer bound to one SessionManager. Status changes are ignored, and each received event
 * goes to the static SessionManager.handleEvent together with the stored controller.
 */
package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.contacts.model.Contact;
import app.ui.StatusObserver;

import events.Event;

/**
 * Forwards received events to the controller.
 */
final class ControllerListener implements StatusObserver {
    ControllerListener(SessionManager owner) {
        this.controller = owner;
    }

    final SessionManager controller;

    @Override
    public final void onStatusChanged(@Nullable Contact oldValue, @Nullable Contact newValue) {
        // Nothing to do.
    }

    @Override
    public final void onEventReceived(@NonNull Event args) {
        // The handler is static, so the controller captured at construction decides which session
        // handles the event.
        SessionManager.handleEvent(controller, args);
    }
}
