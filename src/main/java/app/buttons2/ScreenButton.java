/*
 * Models an on-screen talk control as a contact: a group that supports no buttons, is never
 * available or editable, and matches by name. Its label is a localized screen-button string
 * whenever the application instance exists. fromJson rebuilds it from the four core keys.
 */
package app.buttons2;

import app.buttons.ButtonOrigin;
import app.buttons.TalkMode;
import app.chat.ContactBase;
import app.core2.AppState;

import com.seldezo.ui.SeldezoBaseApplication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScreenButton extends ContactBase {
    public ScreenButton(@Nullable String id, @Nullable String name, TalkMode mode, boolean handleInBackground) {
        super(id, name, mode, ButtonOrigin.Screen, handleInBackground);
    }

    @Override
    public final boolean supportsButtons() {
        return false;
    }

    @Override
    public final boolean isGroup() {
        return true;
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
    public final boolean isEditable() {
        return false;
    }

    @Override
    public final String getLabel() {
        String name = this.contactName;
        // With no application instance the localized lookup is skipped and the stored name is
        // returned.
        if (SeldezoBaseApplication.getInstance() == null) {
            return name;
        }
        return AppState.getLanguageManager().lookupString("advanced_ptt_button_screen");
    }

    @NonNull
    @Override
    public final ContactBase clone() {
        // Only the core values pass through the constructor; copyTo fills in the remaining base
        // state.
        ScreenButton answer = new ScreenButton(contactId, contactName, mode, handleInBackground);
        copyTo(answer);
        return answer;
    }

    // Load/save

    @Nullable
    public static ScreenButton fromJson(@Nullable JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            // All four keys are required; a missing or mistyped one throws, and the result is
            // null.
            ScreenButton answer = new ScreenButton(obj.getString("id"), obj.getString("name"),
                    TalkMode.fromCode(obj.getInt("mode")), obj.getBoolean("handleInBackground"));
            answer.readButtonContacts(obj);
            return answer;
        } catch (JSONException e) {
            return null;
        }
    }
}
