/*
 * Represents voice-activated talk as a contact: a group with no buttons, never editable, always
 * available, matched by name and labelled with a localized VOX string. It adds a
 * keepEnabledWhenScreenLocked flag that equals compares and that clone, copyTo, putFields and
 * fromJson all carry, so saved and copied buttons keep it.
 */
package app.buttons2;

import androidx.annotation.CallSuper;

import app.buttons.ButtonOrigin;
import app.buttons.TalkMode;
import app.chat.ContactBase;
import app.core2.AppState;

import com.seldezo.ui.SeldezoBaseApplication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class VoxButton extends ContactBase {
    /**
     * putFields saves it under its own key, and records without that key load it as false.
     */
    private boolean keepEnabledWhenScreenLocked;

    public VoxButton(@Nullable String id, @Nullable String name, @NonNull TalkMode mode, boolean handleInBackground, boolean keepEnabledWhenScreenLocked) {
        super(id, name, mode, ButtonOrigin.Vox, handleInBackground);
        this.keepEnabledWhenScreenLocked = keepEnabledWhenScreenLocked;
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
    public final boolean isEditable() {
        return false;
    }

    @Override
    protected final boolean isAvailable() {
        return true;
    }

    @Override
    public final boolean isCompareNameAsId() {
        return true;
    }

    public final boolean isHoldToTalk() {
        TalkMode mode = this.mode;
        // True only for HOLD_TO_TALK; every other mode gives false.
        return mode == TalkMode.HOLD_TO_TALK;
    }

    public final void setKeepEnabledWhenScreenLocked(boolean value) {
        this.keepEnabledWhenScreenLocked = value;
    }

    public final boolean getKeepEnabledWhenScreenLocked() {
        return this.keepEnabledWhenScreenLocked;
    }

    @Override
    public final String getLabel() {
        String name = this.contactName;
        // The stored name is the fallback when no application instance exists for the language
        // lookup.
        if (SeldezoBaseApplication.getInstance() == null) {
            return name;
        }
        return AppState.getLanguageManager().lookupString("advanced_ptt_button_vox");
    }

    @CallSuper
    @Override
    public final boolean equals(@Nullable Object other) {
        // Unlike the other button classes here, equality also requires the same screen-lock flag,
        // so two otherwise equal VOX buttons that differ only in it are unequal.
        return (other instanceof VoxButton) && super.equals(other)
                && this.keepEnabledWhenScreenLocked == ((VoxButton)other).keepEnabledWhenScreenLocked;
    }

    @NonNull
    @Override
    public final ContactBase clone() {
        // The flag is passed to the constructor and then set again by copyTo, so either path alone
        // would keep it.
        VoxButton answer = new VoxButton(contactId, contactName, mode, handleInBackground, this.keepEnabledWhenScreenLocked);
        copyTo(answer);
        return answer;
    }

    @Override
    public final void copyTo(ContactBase to) {
        super.copyTo(to);
        // The base state is copied for any target, but the flag only when the target is also a
        // VoxButton.
        if (!(to instanceof VoxButton)) {
            return;
        }
        VoxButton answer = (VoxButton)to;
        answer.keepEnabledWhenScreenLocked = this.keepEnabledWhenScreenLocked;
    }

    @CallSuper
    @Override
    protected final void putFields(@NonNull JSONObject obj) throws JSONException {
        super.putFields(obj);
        // The flag is written after the base fields, and fromJson reads it back by the same key.
        try {
            obj.put("keepEnabledWhenScreenLocked", this.keepEnabledWhenScreenLocked);
        } catch (JSONException e) {
        }
    }

    // Load/save

    @Nullable
    public static VoxButton fromJson(@Nullable JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            VoxButton answer = new VoxButton(obj.getString("id"), obj.getString("name"),
                    TalkMode.fromCode(obj.getInt("mode")), obj.getBoolean("handleInBackground"),
                    obj.optBoolean("keepEnabledWhenScreenLocked", false));
            answer.readButtonContacts(obj);
            return answer;
        } catch (JSONException e) {
            return null;
        }
    }
}
