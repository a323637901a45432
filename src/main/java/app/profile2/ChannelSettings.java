/*
 * Holds one channel's configuration as a Peer and converts it to and from its JSON form. loadJson
 * turns string values such as "premod" or "speak" into small integer codes, and toJson and
 * toJsonSummary turn those codes back into the same strings. Interrupt times are kept in
 * milliseconds but read and written in whole seconds. The constructor and clearFields set the same
 * defaults. fromJson and fromJsonString build an instance, or return null when the input cannot be
 * loaded.
 */
package app.profile2;

import app.avatar.StoredItem;
import app.contacts.model.ChannelType;
import app.core2.ImageUtils;
import app.util2.JsonUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelSettings extends Peer
{
    public static final class ImageNames
    {
        /**
         * Maps the img code to its JSON name: 1 is "open", 2 "premod" and 3 "admin". Any other
         * value, including the 0 that loadJson stores for unknown names, becomes the empty string.
         */
        static String imageNameOf(int img)
        {
            switch (img)
            {
                case 1: return "open";
                case 2: return "premod";
                case 3: return "admin";

                default: return "";
            }
        }
    }
    
    /**
     * Defaults to OPEN, and loadJson also falls back to OPEN for any label it does not recognise.
     */
    private ChannelType type;
    /**
     * Image code: 1 open, 2 premod, 3 admin. It is 0 only after loadJson meets an unknown name.
     */
    private int img;
    /**
     * 0 none, 1 open, 2 admin, written to JSON as "", "open" and "admin".
     */
    private int allowTextMessages;
    private boolean allowLocations;
    /**
     * Stored inverted relative to the JSON key no_rep.
     */
    private boolean repAllowed;
    private boolean hasPassword;
    private boolean cloudHistory;
    /**
     * Set only by loadJson and reset by clearFields. There is no setter, and neither JSON writer
     * emits it.
     */
    private boolean mesh;
    private boolean requireVerifiedEmail;
    /**
     * 0 never, 1 speak, 2 always, matching the require_verified_phone strings.
     */
    private int requireVerifiedPhone;
    private boolean allowTalkingToAdmins;
    private boolean allowAnonymousListeners;
    /**
     * Milliseconds, default 20000; the JSON form is in seconds.
     */
    private int adminInterruptTime;
    /**
     * Milliseconds, default 60000; the JSON form is in seconds.
     */
    private int userInterruptTime;
    private String[] categories;
    /**
     * Web path. loadJson stores "" rather than null when the key is missing, because org.json
     * optString returns the empty string for an absent key.
     */
    private String path;

    /**
     * Uses the same defaults as clearFields; the remaining flags start as false or 0, and
     * categories and path start as null.
     */
    public ChannelSettings()
    {
        this.type = ChannelType.OPEN;
        this.img = 1;
        this.allowTextMessages = 0;
        this.repAllowed = true;
        this.adminInterruptTime = 20000;
        this.userInterruptTime = 60000;
    }
    
    /**
     * Settings carry no hash of their own, and setLabel below ignores its argument.
     */
    @Override
    public final String getHash() { return null; }

    @Override
    public final void setLabel(String label) { }
    
    @Override
    public final void copyFrom(StoredItem item)
    {
        // Only a ChannelSettings argument is handled. Any other item is left untouched, and even
        // the Peer part is not processed.
        if (item instanceof ChannelSettings)
        {
            super.copyFrom(item);

            ChannelSettings settings = (ChannelSettings)item;
            settings.type = this.type;
            settings.img = this.img;
            settings.allowTextMessages = this.allowTextMessages;
            settings.allowLocations = this.allowLocations;
            settings.repAllowed = this.repAllowed;
            settings.hasPassword = this.hasPassword;
            settings.cloudHistory = this.cloudHistory;
            settings.mesh = this.mesh;
            settings.requireVerifiedEmail = this.requireVerifiedEmail;
            settings.requireVerifiedPhone = this.requireVerifiedPhone;
            settings.allowTalkingToAdmins = this.allowTalkingToAdmins;
            settings.allowAnonymousListeners = this.allowAnonymousListeners;
            settings.adminInterruptTime = this.adminInterruptTime;
            settings.userInterruptTime = this.userInterruptTime;
            settings.categories = this.categories;
            settings.path = this.path;
        }
    }    

    @Override
    protected final void clearFields()
    {
        // Resets the Peer fields first, then restores the same defaults the constructor uses.
        super.clearFields();

        this.type = ChannelType.OPEN;
        this.img = 1;
        this.allowTextMessages = 0;
        this.allowLocations = false;
        this.repAllowed = true;
        this.hasPassword = false;
        this.cloudHistory = false;
        this.mesh = false;
        this.requireVerifiedEmail = false;
        this.requireVerifiedPhone = 0;
        this.allowTalkingToAdmins = false;
        this.allowAnonymousListeners = false;
        this.adminInterruptTime = 20000;
        this.userInterruptTime = 60000;
        this.categories = null;
        this.path = null;
    }

    @Override
    public final JSONObject toJson()
    {
        JSONObject json = super.toJson();
        // A null result from Peer is passed straight through.
        if (json != null)
        {
            try
            {
                JsonUtils.putString(json, "channel", name);

                // When timestamp is not greater than 1, only the channel name is added; all other
                // settings are written only above that value.
                if (timestamp > 1)
                {
                    JsonUtils.putString(json, "type", type.getLabel());
                    JsonUtils.putString(json, "img", ImageNames.imageNameOf(img));

                    String atm;
                    // Codes other than 1 and 2 become the empty string.
                    switch (allowTextMessages) {
                        case 1: atm = "open"; break;
                        case 2: atm = "admin"; break;
                        default: atm = ""; break;
                    }
                    JsonUtils.putString(json, "allow_text_messages", atm);

                    JsonUtils.putBoolean(json, "allow_locations", allowLocations);
                    JsonUtils.putBoolean(json, "no_rep", (!repAllowed));
                    JsonUtils.putBoolean(json, "has_password", hasPassword);
                    JsonUtils.putBoolean(json, "cloud_history", cloudHistory);
                    JsonUtils.putBoolean(json, "require_verified_email", requireVerifiedEmail);
                    String rvp;
                    // Any code other than 1 or 2 is written as "never".
                    switch (requireVerifiedPhone) {
                        case 2: rvp = "always"; break;
                        case 1: rvp = "speak"; break;
                        default: rvp = "never"; break;
                    }
                    JsonUtils.putString(json, "require_verified_phone", rvp);
                    JsonUtils.putBoolean(json, "allow_talking_to_admins", allowTalkingToAdmins);
                    JsonUtils.putBoolean(json, "allow_anonymous_listeners", allowAnonymousListeners);

                    // Integer division drops the millisecond remainder, and a value equal to the
                    // default in seconds is omitted. For example, 20999 ms gives 20 and is left
                    // out, while 25000 ms writes 25.
                    int time = adminInterruptTime / 1000;
                    if (time != 20) json.put("admin_interrupt_time", time);
                    time = userInterruptTime / 1000;
                    if (time != 60) json.put("user_interrupt_time", time);

                    JsonUtils.putNullableStringArray(json, "categories", categories);
                    JsonUtils.putString(json, "path", path);
                }
            }

            catch (JSONException ignored)
            {
                // Any JSONException discards the whole object instead of returning it half filled.
                json = null;
            }
        }
        return json;
    }

    @Override
    public final JSONObject toJsonSummary()
    {
        // Unlike toJson, this writes every setting regardless of timestamp, and it always includes
        // the interrupt times, even at their defaults.
        JSONObject json = super.toJsonSummary();
        if (json != null)
        {
            try
            {
                json.put("channel", name);

                json.put("type", type.getLabel());
                json.put("img", ImageNames.imageNameOf(img));

                String atm;
                switch (allowTextMessages) {
                    case 1: atm = "open"; break;
                    case 2: atm = "admin"; break;
                    default: atm = ""; break;
                }
                json.put("allow_text_messages", atm);

                json.put("allow_locations", allowLocations);
                json.put("no_rep", (!repAllowed));
                json.put("has_password", hasPassword);
                json.put("cloud_history", cloudHistory);
                json.put("require_verified_email", requireVerifiedEmail);
                String rvp;
                switch (requireVerifiedPhone) {
                    case 2: rvp = "always"; break;
                    case 1: rvp = "speak"; break;
                    default: rvp = "never"; break;
                }
                json.put("require_verified_phone", rvp);
                json.put("allow_talking_to_admins", allowTalkingToAdmins);
                json.put("allow_anonymous_listeners", allowAnonymousListeners);
                json.put("admin_interrupt_time", adminInterruptTime / 1000);
                json.put("user_interrupt_time", userInterruptTime / 1000);

                JsonUtils.putStringArray(json, "categories", categories);
                json.put("path", path);
            }

            catch (JSONException ignored)
            {
                json = null;
            }
        }
        return json;
    }    
    
    @Override
    public final boolean loadJson(JSONObject json)
    {
        // Peer's loader decides whether the JSON is usable; when it returns false, no channel
        // field is touched.
        if (!super.loadJson(json)) return false;

        // Labels are matched exactly and case-sensitively. A missing key yields "" from optString
        // and so falls to OPEN.
        String type = json.optString("type");
        switch ((type != null) ? type : "")
        {
            case "protected+": this.type = ChannelType.PROTECTED_PLUS; break;
            case "broadcast": this.type = ChannelType.BROADCAST; break;
            case "protected": this.type = ChannelType.PROTECTED; break;

            default: this.type = ChannelType.OPEN; break;
        }
        
        String img2 = json.optString("img");
        switch ((img2 != null) ? img2 : "")
        {
            case "open": this.img = 1; break;
            case "premod": this.img = 2; break;
            case "admin": this.img = 3; break;

            // An unknown or missing name leaves 0 here, even though the constructor default is 1.
            default: this.img = 0; break;
        }

        String atm = json.optString("allow_text_messages");
        switch ((atm != null) ? atm : "")
        {
            case "open": this.allowTextMessages = 1; break;
            case "admin": this.allowTextMessages = 2; break;

            default: this.allowTextMessages = 0; break;
        }
        
        // Missing boolean keys read as false. Because no_rep is inverted, a missing key leaves
        // repAllowed true.
        this.allowLocations = json.optBoolean("allow_locations", false);
        this.repAllowed = (!json.optBoolean("no_rep", false));
        this.hasPassword = json.optBoolean("has_password", false);
        this.cloudHistory = json.optBoolean("cloud_history", false);
        this.mesh = json.optBoolean("mesh", false);
        this.requireVerifiedEmail = json.optBoolean("require_verified_email", false);
        String rvp = json.optString("require_verified_phone");
        switch ((rvp != null) ? rvp : "")
        {
            case "speak": this.requireVerifiedPhone = 1; break;
            case "always": this.requireVerifiedPhone = 2; break;

            default: this.requireVerifiedPhone = 0; break;
        }
        this.allowTalkingToAdmins = json.optBoolean("allow_talking_to_admins", false);
        this.allowAnonymousListeners = json.optBoolean("allow_anonymous_listeners", false);
        // The JSON value is in seconds: 5 becomes 5000 ms, and a missing key gives the 20-second
        // default of 20000 ms.
        this.adminInterruptTime = json.optInt("admin_interrupt_time", 20) * 1000;
        // Same scaling, with a 60-second default of 60000 ms.
        this.userInterruptTime = json.optInt("user_interrupt_time", 60) * 1000;
        this.categories = JsonUtils.parseStringArray(json.opt("categories"), JsonUtils.READ_SINGLE | JsonUtils.READ_SPLIT | JsonUtils.READ_SKIP_EMPTY);
        this.path = json.optString("path");

        return true;
    }    
    
    @Override @NonNull
    public final StoredItem clone()
    {
        ChannelSettings settings = new ChannelSettings();
        copyFrom(settings);
        
        return settings;
    }

    @Override
    public final boolean equals(Object obj)
    {
        // Equality also requires Peer's equals. Categories are compared with
        // ImageUtils.equalStringArrays, and a null path equals an empty one, so a path loaded as
        // "" matches one that was never set.
        if ((obj instanceof ChannelSettings) && super.equals(obj))
        {
            ChannelSettings other = (ChannelSettings)obj;

            return ((type == other.type) && (img == other.img) &&
                    
                    (allowTextMessages == other.allowTextMessages) &&
                    (allowLocations == other.allowLocations) &&
                    (repAllowed == other.repAllowed) &&
                    (hasPassword == other.hasPassword) &&
                    (cloudHistory == other.cloudHistory) &&
                    (mesh == other.mesh) &&
                    (requireVerifiedEmail == other.requireVerifiedEmail) &&
                    (requireVerifiedPhone == other.requireVerifiedPhone) &&
                    (allowTalkingToAdmins == other.allowTalkingToAdmins) &&
                    (allowAnonymousListeners == other.allowAnonymousListeners) &&
                    (adminInterruptTime == other.adminInterruptTime) &&
                    (userInterruptTime == other.userInterruptTime) &&
                    ImageUtils.equalStringArrays(categories, other.categories) &&
                    (((path != null) ? path : "").equals((other.path != null) ? other.path : "")));
        }

        return false;
    }

    public final ChannelType getType()
    { return type; }
    
    public final void setType(ChannelType type)
    {
        this.type = type;
    }

    public final int getImg()
    { return img; }
    
    /**
     * No range check here; codes outside 1 to 3 are written to JSON as "".
     */
    public final void setImg(int img)
    {
        this.img = img;
    }
    
    public final int getAllowTextMessages()
    { return allowTextMessages; }
    
    /**
     * No range check; codes other than 1 and 2 are written to JSON as "".
     */
    public final void setAllowTextMessages(int allowTextMessages)
    {
        this.allowTextMessages = allowTextMessages;
    }
    
    public final boolean isAllowLocations()
    { return allowLocations; }
    
    public final void setAllowLocations(boolean allowLocations)
    {
        this.allowLocations = allowLocations;
    }

    public final boolean isRepAllowed()
    { return repAllowed; }
    
    public final void setRepAllowed(boolean repAllowed)
    {
        this.repAllowed = repAllowed;
    }

    public final boolean hasPassword()
    { return hasPassword; }
    
    public final void setHasPassword(boolean hasPassword)
    {
        this.hasPassword = hasPassword;
    }

    public final boolean isCloudHistory()
    { return cloudHistory; }

    /**
     * A mesh channel ("mesh" in the settings JSON).
     */
    public final boolean isMesh()
    { return mesh; }

    public final boolean isRequireVerifiedEmail()
    { return requireVerifiedEmail; }
    
    public final void setRequireVerifiedEmail(boolean requireVerifiedEmail)
    {
        this.requireVerifiedEmail = requireVerifiedEmail;
    }    
    
    public final int getRequireVerifiedPhone()
    { return requireVerifiedPhone; }
    
    /**
     * No range check; codes other than 1 and 2 are written to JSON as "never".
     */
    public final void setRequireVerifiedPhone(int requireVerifiedPhone)
    {
        this.requireVerifiedPhone = requireVerifiedPhone;
    }        
    
    public final boolean isAllowTalkingToAdmins()
    { return allowTalkingToAdmins; }
    
    public final void setAllowTalkingToAdmins(boolean allowTalkingToAdmins)
    {
        this.allowTalkingToAdmins = allowTalkingToAdmins;
    }    
    
    public final boolean isAllowAnonymousListeners()
    { return allowAnonymousListeners; }
    
    public final void setAllowAnonymousListeners(boolean allowAnonymousListeners)
    {
        this.allowAnonymousListeners = allowAnonymousListeners;
    }
    
    public final int getAdminInterruptTime()
    { return adminInterruptTime; }
    
    public final void setAdminInterruptTime(int adminInterruptTime)
    {
        // Milliseconds; toJson omits the value when it truncates to 20 seconds.
        this.adminInterruptTime = adminInterruptTime;
    }

    public final int getUserInterruptTime()
    { return userInterruptTime; }
    
    public final void setUserInterruptTime(int userInterruptTime)
    {
        // Milliseconds; toJson omits the value when it truncates to 60 seconds.
        this.userInterruptTime = userInterruptTime;
    }    
    
    public final String[] getCategories()
    { return categories; }
    
    public final void setCategories(String[] categories)
    {
        // The array is kept as given, without copying, so later changes by the caller show
        // through.
        this.categories = categories;
    }        
    
    public final String getWebPath()
    { return path; }
    
    public final void setWebPath(String path)
    {
        this.path = path;
    }
    
    public static ChannelSettings fromJson(JSONObject json)
    {
        ChannelSettings settings = new ChannelSettings();
        // Returns null for null input or when loadJson rejects the object, instead of returning an
        // instance whose load failed.
        if ((json != null) && settings.loadJson(json)) return settings;

        return null;
    }

    public static ChannelSettings fromJsonString(String jsonString)
    {
        // A null or empty string, malformed JSON and any exception thrown while loading all yield
        // null.
        if (!ImageUtils.isEmpty(jsonString))
        {
            try
            { return ChannelSettings.fromJson(new JSONObject(jsonString)); }

            catch (Throwable ignored) { return null; }
        }
        return null;
    }    
}
