package app.buttons2;

import androidx.annotation.CallSuper;

import app.buttons.ButtonOrigin;
import app.buttons.TalkMode;
import app.chat.ContactBase;

import le.d_2;
import le.e_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CodaWheel-origin button. Apart from origin and the optional mode in fromJson, it behaves like
 * the other SystemButton types.
 */
public final class CodaWheelButton extends SystemButton {
    public CodaWheelButton(@e_2 String id, @e_2 String name, TalkMode mode, boolean handleInBackground, boolean compareNameAsId) {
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
        return name;
    }

    @CallSuper
    @Override
    public final boolean equals(@e_2 Object other) {
        // Requires the same class, so other SystemButton origins with equal fields never match.
        return (other instanceof CodaWheelButton) && super.equals(other);
    }

    @d_2
    @Override
    public final ContactBase clone() {
        // The current compareNameAsId goes to the constructor, and copyTo copies the rest.
        CodaWheelButton answer = new CodaWheelButton(id, name, mode, handleInBackground, isCompareNameAsId());
        copyTo(answer);
        return answer;
    }

    // Load/save

    @e_2
    public static CodaWheelButton fromJson(@e_2 JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            // Unlike the other loaders here, mode is optional. A missing or non-numeric "mode"
            // falls back to HOLD_TO_TALK's code instead of failing the load.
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
