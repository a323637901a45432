package app.history2;

import app.chat.AppServices;
import app.core.ServerClock;

final class TimedItem extends SavedPlace {
    private boolean incoming;

    TimedItem(long j, String str, boolean z, double d, double d2, String str2, double d3, String str3) {
        // A time of 0 means the current device time. The owner is always the current account.
        super(j == 0 ? ServerClock.getDeviceTime() : j, AppServices.getProxy().nextId(), false, str, z, null, d, d2, str2, d3, str3);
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
