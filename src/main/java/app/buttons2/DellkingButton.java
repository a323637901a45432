package app.buttons2;

import app.buttons.ButtonOrigin;
import app.buttons.TalkMode;
import app.chat.ContactBase;

import le.d_2;
import le.e_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dellking-origin button. It has no equals of its own, so equality is decided by
 * SystemButton.equals.
 */
public final class DellkingButton extends SystemButton {
    public DellkingButton(@e_2 String id, @e_2 String name, TalkMode mode, boolean handleInBackground, boolean compareNameAsId) {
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
        return name;
    }

    @d_2
    @Override
    public final ContactBase clone() {
        // The current compareNameAsId goes to the constructor, and copyTo copies the rest.
        DellkingButton answer = new DellkingButton(id, name, mode, handleInBackground, isCompareNameAsId());
        copyTo(answer);
        return answer;
    }

    // Load/save

    @e_2
    public static DellkingButton fromJson(@e_2 JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            // mode is required here, so a missing mode gives null. compareNameAsId is optional and
            // defaults to false.
            DellkingButton answer = new DellkingButton(obj.getString("id"), obj.getString("name"),
                    TalkMode.fromCode(obj.getInt("mode")), obj.getBoolean("handleInBackground"), obj.optBoolean("compareNameAsId"));
            answer.readButtonContacts(obj);
            return answer;
        } catch (JSONException e) {
            return null;
        }
    }
}
