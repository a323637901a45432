/*
 * A SystemButton of its own origin that is editable, button-capable and not a group, labelled with
 * its raw name. clone and fromJson carry the compareNameAsId flag alongside the base fields.
 */
package app.buttons2;

import app.buttons.ButtonOrigin;
import app.buttons.TalkMode;
import app.chat.ContactBase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class DellkingButton extends SystemButton {
    public DellkingButton(@Nullable String id, @Nullable String name, TalkMode mode, boolean handleInBackground, boolean compareNameAsId) {
        super(id, name, mode, ButtonOrigin.Dellking, handleInBackground, compareNameAsId);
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

    @NonNull
    @Override
    public final ContactBase clone() {
        // Passing isCompareNameAsId into the constructor keeps the copy matching by name or by id,
        // the same way as the original.
        DellkingButton answer = new DellkingButton(contactId, contactName, mode, handleInBackground, isCompareNameAsId());
        copyTo(answer);
        return answer;
    }

    // Load/save

    @Nullable
    public static DellkingButton fromJson(@Nullable JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            // Mode is required here, unlike the hold-to-talk default in CodaWheelButton, so a
            // record without it yields null. Only compareNameAsId is optional, and it defaults to
            // false.
            DellkingButton answer = new DellkingButton(obj.getString("id"), obj.getString("name"),
                    TalkMode.fromCode(obj.getInt("mode")), obj.getBoolean("handleInBackground"), obj.optBoolean("compareNameAsId"));
            answer.readButtonContacts(obj);
            return answer;
        } catch (JSONException e) {
            return null;
        }
    }
}
