/*
 * A SystemButton of its own origin that is editable, button-capable and not a group, labelled with
 * its raw name. Connection handling comes from SystemButton. This class adds a class-specific
 * equals, a clone, and a fromJson that requires id, name, mode and handleInBackground.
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

public final class PlantronicsButton extends SystemButton {
    public PlantronicsButton(@Nullable String id, @Nullable String name, TalkMode mode, boolean handleInBackground, boolean compareNameAsId) {
        super(id, name, mode, ButtonOrigin.Plantronics, handleInBackground, compareNameAsId);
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
        // The constructor receives only the core values and the name-as-id flag; copyTo carries
        // the rest of the base state.
        PlantronicsButton answer = new PlantronicsButton(contactId, contactName, mode, handleInBackground, isCompareNameAsId());
        copyTo(answer);
        return answer;
    }

    @CallSuper
    @Override
    public final boolean equals(@Nullable Object other) {
        // The exact class must match, so a button of another SystemButton origin with the same
        // fields is unequal.
        return (other instanceof PlantronicsButton) && super.equals(other);
    }

    // Load/save

    @Nullable
    public static PlantronicsButton fromJson(@Nullable JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            // compareNameAsId is optional and defaults to false; if any required key is missing,
            // getString, getInt or getBoolean throws and the method returns null.
            PlantronicsButton answer = new PlantronicsButton(obj.getString("id"), obj.getString("name"),
                    TalkMode.fromCode(obj.getInt("mode")), obj.getBoolean("handleInBackground"), obj.optBoolean("compareNameAsId"));
            answer.readButtonContacts(obj);
            return answer;
        } catch (JSONException e) {
            return null;
        }
    }
}
