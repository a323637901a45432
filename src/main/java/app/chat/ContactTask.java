package app.chat;

import androidx.annotation.Nullable;

import app.channel.ChatEntry;

/**
 * Refreshes a contact the server reports as changed (kind 2, the one StatusTask posts): its
 * profile changed (profile_ts) while the contact is not loaded, so the profile is asked again
 * (get_metadata); the contact's screens show it once it is in, then onDone runs.
 */
public final class ContactTask implements Runnable {
    private final SessionManager controller;
    private final ChatEntry contact;
    @Nullable
    private final Runnable onDone;
    private final int kind;

    public ContactTask(SessionManager controller, ChatEntry contact, @Nullable Runnable onDone, int kind) {
        this.controller = controller;
        this.contact = contact;
        this.onDone = onDone;
        this.kind = kind;
    }

    @Override
    public void run() {
        ProfilesTask task = new ProfilesTask(controller, contact.getName(), contact.getType());
        task.schedule(null, () -> {
            controller.updateListing(false, contact);
            if (onDone != null) {
                onDone.run();
            }
        });
    }
}
