/*
 * A key-code button for the device's hardware keys, whose name holds the key code and also serves
 * as its id. It adds two emergency flags, which clone, copyTo, putFields and fromJson all carry.
 * It becomes read-only while its key is the configured active PTT key.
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

public class HardwareButton extends KeyCodeButton {
    private boolean emergencyOnly;
    private boolean isEmergency;

    public HardwareButton(String id, String name, TalkMode mode, boolean handleInBackground) {
        // A null name becomes "hardware", which does not parse as a key code, so getPriority
        // returns -1 and the label falls back to the generic hardware string.
        super(id, (name != null) ? name : "hardware", mode, ButtonOrigin.Hardware, handleInBackground);
        this.emergencyOnly = false;
        this.isEmergency = false;
    }

    @Override
    public final boolean isGroup() {
        return false;
    }

    public final boolean getIsEmergency() {
        return this.isEmergency;
    }

    public final boolean getEmergencyOnly() {
        return this.emergencyOnly;
    }

    @Override
    public final boolean isEditable() {
        // The key currently set as the PTT key, or the headset hook while headset mode is on,
        // cannot be edited.
        return !isActiveButton();
    }

    @Override
    protected final boolean isAvailable() {
        return true;
    }

    @Override
    public final boolean supportsButtons() {
        return true;
    }

    @Override
    public final boolean isCompareNameAsId() {
        return true;
    }

    public final void markEmergency() {
        // This method only ever sets the flag to true; copyTo and fromJson are the other places
        // that assign it.
        this.isEmergency = true;
    }

    public final void setEmergencyOnly(boolean value) {
        this.emergencyOnly = value;
    }

    @CallSuper
    @Override
    public boolean equals(@Nullable Object other) {
        return (other instanceof HardwareButton) && super.equals(other);
    }

    @NonNull
    @Override
    public final ContactBase clone() {
        HardwareButton answer = new HardwareButton(contactId, contactName, mode, handleInBackground);
        copyTo(answer);
        return answer;
    }

    @Override
    public final void copyTo(ContactBase to) {
        super.copyTo(to);
        // The base state is copied for any target, but the emergency flags are copied only when
        // the target is also a HardwareButton.
        if (!(to instanceof HardwareButton)) {
            return;
        }
        HardwareButton answer = (HardwareButton)to;
        answer.emergencyOnly = this.emergencyOnly;
        answer.isEmergency = this.isEmergency;
    }

    @CallSuper
    @Override
    protected final void putFields(@NonNull JSONObject obj) throws JSONException {
        super.putFields(obj);
        try {
            // Both flags are written after the base fields under these keys, which fromJson reads
            // back.
            obj.put("emergencyOnly", this.emergencyOnly);
            obj.put("isEmergency", this.isEmergency);
        } catch (JSONException e) {
        }
    }

    // Load/save

    @Nullable
    public static HardwareButton fromJson(@Nullable JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            HardwareButton answer = new HardwareButton(obj.getString("id"), obj.getString("name"),
                    TalkMode.fromCode(obj.getInt("mode")), obj.getBoolean("handleInBackground"));
            // optBoolean lets records saved without the flags load with both set to false.
            answer.emergencyOnly = obj.optBoolean("emergencyOnly");
            answer.isEmergency = obj.optBoolean("isEmergency");
            answer.readButtonContacts(obj);
            return answer;
        } catch (JSONException e) {
            return null;
        }
    }
}
