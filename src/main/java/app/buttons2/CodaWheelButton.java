/*
 * A SystemButton of its own origin that is editable, button-capable and never a group, labelled
 * with its raw name. fromJson restores it from JSON, and unlike the sibling system buttons in this
 * package it tolerates a missing mode by falling back to hold-to-talk.
 */
package app.buttons2;

import androidx.annotation.CallSuper;

import app.buttons.ButtonOrigin;
import app.buttons.TalkMode;
import app.chat.ContactBase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class CodaWheelButton extends SystemButton {
    public CodaWheelButton(@Nullable String id, @Nullable String name, TalkMode mode, boolean handleInBackground, boolean compareNameAsId) {
        super(id, name, mode, ButtonOrigin.CodaWheel, handleInBackground, compareNameAsId);
    }

    @Override
    public final boolean supportsButtons() {
        return true;
    }

    @Override
    public final boolean isGroup() {
        return false;
    }

    @Override
    public final boolean isEditable() {
        return true;
    }

    @Override
    public final String getLabel() {
        return contactName;
    }

    @CallSuper
    @Override
    public final boolean equals(@Nullable Object other) {
        // Requiring the same class keeps buttons of different origins from ever comparing equal,
        // even when the base fields match.
        return (other instanceof CodaWheelButton) && super.equals(other);
    }

    @NonNull
    @Override
    public final ContactBase clone() {
        // compareNameAsId goes through the constructor, and copyTo then copies it again along with
        // the base state.
        CodaWheelButton answer = new CodaWheelButton(contactId, contactName, mode, handleInBackground, isCompareNameAsId());
        copyTo(answer);
        return answer;
    }

    // Load/save

    @Nullable
    public static CodaWheelButton fromJson(@Nullable JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            // A missing mode defaults to hold-to-talk and a missing compareNameAsId defaults to
            // false. A missing id, name or handleInBackground throws, and the method returns null.
            TalkMode mode = TalkMode.fromCode(obj.optInt("mode", TalkMode.HOLD_TO_TALK.getCode()));
            CodaWheelButton answer = new CodaWheelButton(obj.getString("id"), obj.getString("name"),
                    mode, obj.getBoolean("handleInBackground"), obj.optBoolean("compareNameAsId"));
            answer.readButtonContacts(obj);
            return answer;
        } catch (JSONException e) {
            return null;
        }
    }
}
