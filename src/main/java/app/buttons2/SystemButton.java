/*
 * Shared base for external PTT devices: always available, matching by name or by id as the
 * compareNameAsId flag says. It lazily builds one ChannelButton per instance from the media sink's
 * BluetoothController and reuses it. It reports 4 or -1 from that connection's connected state,
 * and disconnect does nothing.
 */
package app.buttons2;

import androidx.annotation.CallSuper;

import app.media.MediaSink;
import app.buttons.ButtonOrigin;
import app.buttons.ChannelButton;
import app.buttons.Connectable;
import app.buttons.ConnectionState;
import app.buttons.TalkMode;
import app.chat.AppServices;
import app.chat.ContactBase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class SystemButton extends ContactBase implements Connectable {
    /**
     * Decides whether lookups use the name instead of the id; it is set at construction and copied
     * by copyTo.
     */
    private boolean compareNameAsId;
    @Nullable
    private ChannelButton cachedConnection;

    SystemButton(@Nullable String id, @Nullable String name, @NonNull TalkMode mode, ButtonOrigin origin, boolean handleInBackground, boolean compareNameAsId) {
        super(id, name, mode, origin, handleInBackground);
        this.compareNameAsId = compareNameAsId;
    }

    @Override
    protected final boolean isAvailable() {
        return true;
    }

    @Override
    public final boolean isCompareNameAsId() {
        return this.compareNameAsId;
    }

    @NonNull
    @Override
    public final ConnectionState getConnection() {
        ChannelButton connection = this.cachedConnection;
        if (connection != null) {
            return connection;
        }
        // When the name serves as the id, no device id is passed to the ChannelButton.
        String deviceId = this.isCompareNameAsId() ? null : this.getId();
        MediaSink session = AppServices.getMediaSink();
        // With no media sink, the ChannelButton is built with a null controller and an empty list.
        connection = new ChannelButton(session!=null ? session.getBluetoothController() : null, deviceId, java.util.Collections.emptyList());
        this.cachedConnection = connection;
        return connection;
    }

    @Override
    public final int getConnectionCode() {
        // Only 4 or -1, the top and disconnected values of the BLE button's scale, because no
        // signal strength is read here.
        return ((ChannelButton)getConnection()).isConnected() ? 4 : -1;
    }

    @Override
    public final void disconnect() {
    }

    @CallSuper
    @Override
    public boolean equals(@Nullable Object other) {
        return (other instanceof SystemButton) && super.equals(other);
    }

    @Override
    public final void copyTo(ContactBase to) {
        super.copyTo(to);
        if (!(to instanceof SystemButton)) {
            return;
        }
        SystemButton answer = (SystemButton)to;
        answer.compareNameAsId = this.compareNameAsId;
    }
}
