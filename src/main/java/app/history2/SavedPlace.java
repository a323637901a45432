package app.history2;

import androidx.annotation.Nullable;

import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.core2.ImageUtils;
import app.message.LocationMessage;

/**
 * A location in the history (kind 512): a position sent or received, with its accuracy, the place
 * name it resolved to (kept as the item's location) and the emergency it belongs to, if any.
 */
public class SavedPlace extends BaseItem {
    private boolean incoming;
    private ChannelUser author;
    private double latitude;
    private double longitude;
    private double accuracy;
    private String emergencyId;
    private int status;

    public SavedPlace(boolean incoming) {
        this.incoming = incoming;
    }

    /**
     * A null or short id is replaced by one made from the time, as for every item.
     */
    public SavedPlace(long time, String id, boolean pinned, String contactName, boolean contact, @Nullable ChannelUser author,
                      double latitude, double longitude, @Nullable String location, double accuracy, @Nullable String emergencyId) {
        super(time, pinned, id);
        this.title = contactName;
        this.enabled = contact;
        this.author = author;
        this.latitude = latitude;
        this.longitude = longitude;
        this.subtitle = location;
        this.accuracy = accuracy;
        this.emergencyId = emergencyId;
    }

    /**
     * A location message as it arrives, with the place name the sender's device gave it.
     */
    public SavedPlace(LocationMessage message) {
        this(message.getTimestamp(), HistoryQueue.getAppId(), false, message.getContact().getName(), message.getContact().isPrivate(), message.getUser(),
                message.getLatitude(), message.getLongitude(), message.getReverseGeocodedLocation(), message.getAccuracy(),
                message.getEmergencyId());
        this.incoming = message.isIncoming();
    }

    /**
     * The time the history rows show.
     */
    @Override
    public long getTimestamp() {
        return created;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final double getAccuracy() {
        return accuracy;
    }

    /**
     * Whether the place resolved to a name.
     */
    public final boolean hasName() {
        return !ImageUtils.isEmpty(getLocation());
    }

    /**
     * Keys the sent place to the server's record id (kept as the recording id).
     */
    public final void setTimestamp(Contact contact, long rid) {
        setRecordingId(rid);
    }

    /**
     * The place's name, as the emergency row, the map marker and the copy-location item read it.
     */
    @Override
    public String getSubchannelName() {
        return getLocation();
    }

    @Override
    public String getEmergencyId() {
        return emergencyId;
    }

    @Override
    public ChannelUser getAuthor() {
        return author;
    }

    @Override
    public void setSource(@Nullable ChannelUser user) {
        this.author = user;
    }

    @Override
    public boolean isIncomingMessage() {
        return incoming;
    }

    /**
     * Received, as the map app's place label reads it (PickMapActivity).
     */
    @Override
    public boolean isLive() {
        return incoming;
    }

    /**
     * The place's name, as its history row, the recents and the notifications show it.
     */
    @Override
    public String getText() {
        return getLocation();
    }

    @Override
    public void setIncoming(boolean value) {
        this.incoming = value;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setTimes(int status, long time) {
        this.status = status;
    }

    @Override
    public final int getReadCount() {
        return 512;
    }
}
