package app.chat;

import annotations.NonNull2;
import annotations.Nullable2;
import app.contacts.model.Contact;
import app.ui.StatusObserver;

import events.Event;

/**
 * Forwards received events to the controller.
 */
final class ControllerListener implements StatusObserver {
    ControllerListener(AppController owner) {
        this.controller = owner;
    }

    final AppController controller;

    /**
     * Status changes are ignored. Only events are forwarded to the controller.
     */
    @Override
    public final void onStatusChanged(@Nullable2 Contact oldValue, @Nullable2 Contact newValue) {
        // Nothing to do.
    }

    @Override
    public final void onEventReceived(@NonNull2 Event args) {
        // Handled on the calling thread, without posting.
        AppController.handleEvent(controller, args);
    }
}
