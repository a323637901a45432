/*
 * A Peer that also holds a trimmed user name, read from and written to the "name" JSON key and
 * returned as the hash, while the inherited name goes under "user". The factory methods return
 * null for null, empty or unparsable input, or when loadJson rejects the object.
 */
package app.profile2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.avatar.StoredItem;
import app.core2.ImageUtils;
import app.util2.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends Peer {
    @Nullable
    private String userName;

    public static UserProfile fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        UserProfile profile = new UserProfile();
        if (profile.loadJson(json)) {
            return profile;
        }
        return null;
    }

    public static UserProfile fromJsonString(String json) {
        if (!ImageUtils.isEmpty(json)) {
            try {
                return fromJson(new JSONObject(json));
            }
            catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public final void copyFrom(StoredItem storedItem) {
        // Arguments that are not UserProfile are ignored entirely, inherited fields included; the
        // user name is copied from this object into the argument.
        if (storedItem instanceof UserProfile) {
            super.copyFrom(storedItem);
            ((UserProfile) storedItem).userName = userName;
        }
    }

    @Override
    protected final void clearFields() {
        super.clearFields();
        userName = null;
    }

    @Override
    @NonNull
    public final Peer clone() {
        // copyFrom writes into its argument, so the new profile is filled from this one.
        UserProfile profile = new UserProfile();
        copyFrom(profile);
        return profile;
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json = super.toJson();
        if (json != null) {
            try {
                JsonUtils.put(json, "user", name);
                // The user name is written only when the inherited timestamp is above 1, so
                // profiles with timestamp 0 or 1 omit "name"; a JSONException yields null.
                if (timestamp > 1) {
                    JsonUtils.put(json, "name", userName);
                }
            }
            catch (JSONException json2) {
                json = null;
            }
        }
        return json;
    }

    @Override
    public final boolean equals(Object object) {
        boolean value = false;
        if (object instanceof UserProfile) {
            UserProfile profile = (UserProfile) object;
            if (super.equals(object)) {
                String str = userName;
                if (str == null) {
                    str = "";
                }
                String str2 = profile.userName;
                if (str2 == null) {
                    str2 = "";
                }
                value = str.equals(str2);
            }
        }
        return value;
    }

    @Override
    public final JSONObject toJsonSummary() {
        JSONObject summary = super.toJsonSummary();
        if (summary != null) {
            try {
                // Unlike toJson, both keys are written regardless of timestamp.
                summary.put("user", name);
                summary.put("name", userName);
            }
            catch (JSONException jSONException) {
                summary = null;
            }
        }
        return summary;
    }

    @Override
    public final boolean loadJson(JSONObject jSONObject) {
        if (!super.loadJson(jSONObject)) {
            return false;
        }
        // optString gives "" for a missing key, so after a successful load the user name is never
        // null.
        userName = jSONObject.optString("name").trim();
        return true;
    }

    @Override
    public String getHash() {
        return userName;
    }

    @Override
    public final void setLabel(String label) {
        // Trimmed like loaded names; null stays null, so getHash may return null.
        if (label != null) {
            label = label.trim();
        }
        userName = label;
    }
}
