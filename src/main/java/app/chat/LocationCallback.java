package app.chat;

import androidx.annotation.NonNull;

import app.location2.Location2;

/**
 * The owner of a LocationTracker: hears each location the tracker sent to the server.
 */
public interface LocationCallback {
    void onLocation(@NonNull Location2 location);
}
