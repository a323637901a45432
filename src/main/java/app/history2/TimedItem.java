/*
 * A saved place entry with an incoming flag. A time of 0 is replaced by the current device time,
 * and the id is the proxy's next id.
 */
package app.history2;

import app.chat.AppServices;
import app.core.ServerClock;

final class TimedItem extends SavedPlace {
    private boolean incoming;

    TimedItem(long time, String contactName, boolean contact, double latitude, double longitude, String location, double accuracy, String emergencyId) {
        super(time == 0 ? ServerClock.getDeviceTime() : time, AppServices.getProxy().nextId(), false, contactName, contact, null, latitude, longitude, location, accuracy, emergencyId);
    }

    @Override
    public final void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    @Override
    public final boolean isIncomingMessage() {
        return this.incoming;
    }
}
