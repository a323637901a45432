/*
 * Models a blocked button as a contact of blacklist origin. It is flagged editable and
 * button-capable, yet it is never available and never a group, and lookups compare its name rather
 * than its id. Cloning rebuilds it from its own id, name, mode and background flag, and then the
 * base class copies the rest.
 */
package app.buttons2;

import androidx.annotation.CallSuper;

import app.buttons.ButtonOrigin;
import app.buttons.TalkMode;
import app.chat.ContactBase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Represents a blacklisted button.
 * Its name is compared as its ID.
 */
public final class BlacklistButton extends ContactBase {
    public BlacklistButton(String id, String name, @NonNull TalkMode mode, boolean handleInBackground) {
        super(id, name, mode, ButtonOrigin.Blacklist, handleInBackground);
    }

    @Override
    public final boolean supportsButtons() {
        return true;
    }

    @Override
    public final boolean isEditable() {
        return true;
    }

    @Override
    public final boolean isGroup() {
        return false;
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    public final boolean isCompareNameAsId() {
        return true;
    }

    @Override
    public final String getLabel() {
        return contactName;
    }

    @NonNull
    @Override
    public final ContactBase clone() {
        // The constructor takes only the four core values, so copyTo must follow to carry over any
        // other state the base class holds.
        BlacklistButton answer = new BlacklistButton(contactId, contactName, mode, handleInBackground);
        copyTo(answer);
        return answer;
    }

    @CallSuper
    @Override
    public final boolean equals(@Nullable Object other) {
        return (other instanceof BlacklistButton) && super.equals(other);
    }
}
