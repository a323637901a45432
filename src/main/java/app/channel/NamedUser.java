/*
 * Adds a full name to the base channel user and takes it into account in equality, the avatar
 * text, copies and JSON.
 */
package app.channel;

import androidx.annotation.NonNull;
import app.core2.ImageUtils;
import app.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedUser extends BaseChannelUser {
    protected String fullName;

    protected NamedUser() {
    }

    protected NamedUser(String name, String fullName) {
        super(name);
        this.fullName = fullName;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality needs the base fields to match and the full names to compare equal in natural
        // order, with null treated as "".
        if (!super.equals(obj) || !(obj instanceof NamedUser)) {
            return false;
        }
        String str = "";
        String ownName = this.fullName;
        if (ownName == null) {
            ownName = str;
        }
        String otherName = ((NamedUser) obj).fullName;
        if (otherName != null) {
            str = otherName;
        }
        if (StringUtils.getNaturalOrder().compare(ownName, str) != 0) {
            return false;
        }
        return true;
    }

    @Override
    protected String getExtraJsonName() {
        return "cuwfn";
    }

    @Override
    @NonNull
    public String getAvatar() {
        // Uses the full name when it is non-empty, falls back to the base avatar, and returns ""
        // rather than null.
        if (!ImageUtils.isEmpty(this.fullName)) {
            return this.fullName;
        }
        String avatar = super.getAvatar();
        if (avatar == null) {
            return "";
        }
        return avatar;
    }

    @Override
    @NonNull
    public BaseChannelUser getOwner() {
        // Returns a fresh copy holding only the name and the full name.
        return new NamedUser(getName(), this.fullName);
    }

    @Override
    public final String getNick() {
        return this.fullName;
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // The full name goes under "fn", next to whatever the base class wrote.
            json.put("fn", this.fullName);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
