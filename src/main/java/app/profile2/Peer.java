/*
 * Holds a user or channel profile as a StoredItem: text fields, language tags, picture paths,
 * timestamps and an optional tag record, with conversion to and from JSON. Subclasses supply
 * clone, and a ChannelSettings instance is treated as a channel by isLocked, toString and the
 * ordering comparator. The timestamp doubles as a state marker: 1 means deleted, so toJson writes
 * only "ts", and loadJson rejects zero or negative values. copyFrom and isSameAs push this
 * object's fields into another item, and the static comparator sorts users before channels by
 * lowercase name.
 */
package app.profile2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.avatar.StoredItem;
import app.channel.ChatEntry;
import app.channel.Channel2;
import app.core.BaseComparator;
import app.core.StringUtils;
import app.core2.ImageUtils;
import app.util2.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Peer implements StoredItem {

    protected String name;
    protected String key;
    protected String location;
    protected String website;
    protected String about;
    protected String[] languages;
    protected boolean hidePicture;
    protected long timestamp;
    protected long activityTime;
    protected String picture;
    protected String pictureThumb;
    private long created;

    private String tagId;
    private String tagMessage;
    private String tagLink;

    /**
     * The accessors map onto fields in these pairs rather than by name: getId returns location,
     * which setUrl writes; getUrl returns website, which setFileName writes; getSource returns
     * about, which setPath writes; getFileName returns picture, which setAuthor writes; getPath
     * returns pictureThumb, which setDescription writes. Keep each pair in step when changing
     * either side.
     */
    @Override
    public final String getId() {
        return this.location;
    }

    @Override
    public String getUrl() {
        return this.website;
    }

    @Override
    public final String getFileName() {
        return this.picture;
    }

    @Override
    public final String getPath() {
        return this.pictureThumb;
    }

    @Override
    public String getSource() {
        return this.about;
    }

    @Override
    public final String getKey() {
        return key;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Writes activityTime, not timestamp; setCreatedAt is the setter that writes timestamp.
     */
    @Override
    public final void setTimestamp(final long timestamp) {
        this.activityTime = timestamp;
    }

    /**
     * Prefers activityTime when it is positive; for example, activityTime 0 with timestamp 500
     * gives 500.
     */
    @Override
    public final long getCreatedAt() {
        return (activityTime > 0 ? activityTime : timestamp);
    }

    /**
     * Returns the created field.
     */
    @Override
    public final long getSize() {
        return created;
    }

    /**
     * The tag accessors map as title to tagMessage, author to tagId and description to tagLink.
     * The tag fields have no setters here and change only through loadJson, copyFrom and
     * clearFields.
     */
    @Nullable
    @Override
    public final String getTitle() {
        return tagMessage;
    }

    @Nullable
    @Override
    public final String getAuthor() {
        return tagId;
    }

    @Nullable
    @Override
    public final String getDescription() {
        return tagLink;
    }

    @Nullable
    @Override
    public final String getName() {
        return name;
    }

    public final void setName(@Nullable final String name) {
        this.name = name;
    }

    @Override
    public final String[] getTags() {
        return languages;
    }

    /**
     * Reports the hidePicture flag.
     */
    @Override
    public final boolean isEnabled() {
        return hidePicture;
    }

    @Override
    public boolean isLocked() {
        return this instanceof ChannelSettings;
    }

    /**
     * True when pictureThumb is non-empty.
     */
    @Override
    public final boolean isDirty() {
        return !ImageUtils.isEmpty(pictureThumb);
    }

    @Override
    public final void setUrl(final String url) {
        this.location = url;
    }

    @Override
    public final void setFileName(final String fileName) {
        this.website = fileName;
    }

    @Override
    public final void setPath(final String path) {
        this.about = path;
    }

    @Override
    public final void setAuthor(final String author) {
        this.picture = author;
    }

    @Override
    public final void setDescription(final String thumbnail) {
        this.pictureThumb = thumbnail;
    }

    @Override
    public final void setTitle(@Nullable final String title) {
        // Writes name, the same field setName writes.
        this.name = title;
    }

    @Override
    public final void setTags(final String[] tags) {
        this.languages = tags;
    }

    @Override
    public final void setCreatedAt(final long createAt) {
        this.timestamp = createAt;
    }

    @NonNull
    @Override
    public final String toString() {
        // A null name prints as "user null" or "channel null".
        return (this instanceof ChannelSettings ? "channel " : "user ") + name;
    }

    @NonNull
    @Override
    public abstract StoredItem clone();

    private static final BaseComparator orderComparator;

    /**
     * Copies this object's fields into item, not the other way round, and leaves items that are
     * not Peer untouched. The languages array is shared by reference, and name is copied as well.
     */
    @Override
    public void copyFrom(final StoredItem item) {
        if (!(item instanceof Peer)) {
            return;
        }
        final Peer peer = (Peer)item;
        peer.name = name;
        peer.key = key;
        peer.location = location;
        peer.website = website;
        peer.about = about;
        peer.languages = languages;
        peer.hidePicture = hidePicture;
        peer.created = created;
        peer.timestamp = timestamp;
        peer.activityTime = activityTime;
        peer.picture = picture;
        peer.pictureThumb = pictureThumb;
        peer.tagId = tagId;
        peer.tagMessage = tagMessage;
        peer.tagLink = tagLink;
    }

    /**
     * When timestamps differ, copies this object into item and returns true. Equal timestamps
     * return false and copy nothing.
     */
    @Override
    public final boolean isSameAs(final StoredItem item) {
        if (item == null) {
            return false;
        }
        if (timestamp != item.getTimestamp()) {
            item.copyFrom(this);
            return true;
        }
        return false;
    }

    public static BaseComparator comparator() {
        return Peer.orderComparator;
    }

    /**
     * Both parts are lowercased before encoding and concatenating, so keys that differ only in
     * case combine to the same string.
     */
    public static String combineKeys(@NonNull final String key, @Nullable final String customerName) {
        return app.util2.StringUtils.encodeString(ImageUtils.toLowerCaseChars(key)) + app.util2.StringUtils.encodeString(ImageUtils.toLowerCaseChars(customerName));
    }

    /**
     * Unlike delete, reset also clears name.
     */
    @Override
    public final void reset() {
        name = null;
        clearFields();
    }

    /**
     * Leaves name untouched and zeroes all three time fields.
     */
    protected void clearFields() {
        key = null;
        location = null;
        website = null;
        about = null;
        languages = null;
        hidePicture = false;
        timestamp = (activityTime = (created = 0));
        picture = null;
        pictureThumb = null;
        tagId = null;
        tagMessage = null;
        tagLink = null;
    }

    /**
     * Leaves timestamp at 1 as the deleted marker, so toJson then writes only "ts", while loadJson
     * still accepts it.
     */
    @Override
    public final void delete() {
        clearFields();
        timestamp = 1;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            JsonUtils.putLong(json, "ts", timestamp);
            // Only records with a timestamp above 1 write the remaining fields. The tag object is
            // written when any of its three parts is set.
            if (timestamp > 1) {
                JsonUtils.putString(json, "key", key);
                JsonUtils.putString(json, "location", location);
                JsonUtils.putString(json, "website", website);
                JsonUtils.putString(json, "about", about);
                JsonUtils.putStringArray(json, "languages", languages);
                JsonUtils.putBoolean(json, "hide_picture", hidePicture);
                JsonUtils.putLong(json, "created", created);
                JsonUtils.putLong(json, "ti", activityTime);
                JsonUtils.putString(json, "picture", picture);
                JsonUtils.putString(json, "picture_thumb", pictureThumb);
                final boolean hasTag = tagId != null || tagMessage != null || tagLink != null;
                if (hasTag) {
                    final JSONObject tag = new JSONObject();
                    JsonUtils.putString(tag, "id", tagId);
                    JsonUtils.putString(tag, "message", tagMessage);
                    JsonUtils.putString(tag, "link", tagLink);
                    json.put("tag", tag);
                }
            }
            return json;
        } catch (JSONException json2) {
            return null;
        }
    }

    /**
     * Two peers with negative timestamps are always equal. Otherwise every field except name and
     * key is compared, with null strings treated as empty, so null and "" match.
     */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Peer)) {
            return false;
        }
        final Peer other = (Peer)o;
        return (timestamp < 0 && other.timestamp < 0) || (((location != null) ? location : "").equals((other.location != null) ? other.location : "") && ((website != null) ? website : "").equals((other.website != null) ? other.website : "") && ((about != null) ? about : "").equals((other.about != null) ? other.about : "") && ImageUtils.equalStringArrays(languages, other.languages) && hidePicture == other.hidePicture && created == other.created && timestamp == other.timestamp && activityTime == other.activityTime && ((picture != null) ? picture : "").equals((other.picture != null) ? other.picture : "") && ((pictureThumb != null) ? pictureThumb : "").equals((other.pictureThumb != null) ? other.pictureThumb : "") && ((tagId != null) ? tagId : "").equals((other.tagId != null) ? other.tagId : "") && ((tagMessage != null) ? tagMessage : "").equals((other.tagMessage != null) ? other.tagMessage : "") && ((tagLink != null) ? tagLink : "").equals((other.tagLink != null) ? other.tagLink : ""));
    }

    /**
     * Writes location, website and about, plus the languages joined into a single value.
     */
    @Override
    public JSONObject toJsonSummary() {
        final JSONObject json = new JSONObject();
        try {
            json.put("location", (Object)location);
            json.put("website", (Object)website);
            json.put("about", (Object)about);
            JsonUtils.putJoinedStringArray(json, "languages", languages);
            return json;
        } catch (JSONException json2) {
            return null;
        }
    }

    /**
     * When "ts" is missing or not positive, returns false and leaves every other field untouched.
     * Otherwise it overwrites the fields, with missing strings read as empty by optString.
     */
    @Override
    public boolean loadJson(final JSONObject json) {
        timestamp = json.optLong("ts", 0);
        if (timestamp <= 0) {
            return false;
        }
        key = json.optString("key");
        created = json.optLong("created", 0);
        location = json.optString("location");
        website = json.optString("website");
        about = json.optString("about");
        languages = JsonUtils.toStringArray(json.opt("languages"), JsonUtils.READ_SINGLE | JsonUtils.READ_SPLIT | JsonUtils.READ_SKIP_EMPTY);
        hidePicture = json.optBoolean("hide_picture");
        activityTime = json.optLong("ti", 0);
        picture = json.optString("picture");
        pictureThumb = json.optString("picture_thumb");
        final JSONObject tag = json.optJSONObject("tag");
        // A tag counts only when its id is non-empty, and message and link are read only then; an
        // empty id leaves tagId null. Without a tag object, all three tag fields keep their
        // previous values.
        if (tag != null && (tagId = StringUtils.nullIfEmpty(tag.optString("id"))) != null) {
            tagMessage = StringUtils.nullIfEmpty(tag.optString("message"));
            tagLink = StringUtils.nullIfEmpty(tag.optString("link"));
        }
        return true;
    }

    static {
        // Channels, meaning ChannelSettings peers or Channel2 entries, sort after everything else,
        // and within each group names compare lowercased, with null treated as empty. Objects of
        // other types count as a non-channel with an empty name. For example, a user "bob" sorts
        // before a channel "alice".
        orderComparator = new BaseComparator() {
            @Override
            public final int compare(final Object o1, final Object o2) {
                String name1 = "";
                boolean fake1 = false;
                if (o1 != null) {
                    if (o1 instanceof Peer) {
                        final Peer peer = (Peer)o1;
                        name1 = peer.name;
                        fake1 = (peer instanceof ChannelSettings);
                    } else if (o1 instanceof ChatEntry) {
                        name1 = ((ChatEntry)o1).getName();
                        fake1 = (o1 instanceof Channel2);
                    }
                }
                String name2 = "";
                boolean fake2 = false;
                if (o2 != null) {
                    if (o2 instanceof Peer) {
                        final Peer peer = (Peer)o2;
                        name2 = peer.name;
                        fake2 = (peer instanceof ChannelSettings);
                    } else if (o2 instanceof ChatEntry) {
                        name2 = ((ChatEntry)o2).getName();
                        fake2 = (o2 instanceof Channel2);
                    }
                }
                return (fake1 != fake2) ? (fake2 ? -1 : 1) : ImageUtils.toLowerCaseChars((name1 != null) ? name1 : "").compareTo(ImageUtils.toLowerCaseChars((name2 != null) ? name2 : ""));
            }
        };
    }

}
