/*
 * Runnable that runs one deferred call chosen by kind, casting its two untyped arguments to the
 * types that call needs. Kind 0 hands a ConnectMessage to an outgoing message's onOfflineTaskDone.
 * Kind 1 applies an audio mode with a Runnable, and kind 2 delivers a Location to a fallback
 * tracker. Any other kind reports analytics properties. A kind that does not match the stored
 * objects fails with ClassCastException.
 */
package app.chat;

import android.location.Location;

import analytics.VerifiedProperties;
import app.core2.AudioRouteController;
import app.location.FallbackLocationTracker;
import app.location.TrackerLocationListener;

public final class ServiceTask2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ServiceTask2(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            // In each case the casts must match the order in which the constructor received first
            // and second.
            case 0:
                ((OutgoingMessage)this.first).onOfflineTaskDone((ConnectMessage)this.second);
                return;
            case 1:
                AudioRouteController.applyAudioMode((AudioRouteController)this.first, (Runnable)this.second);
                return;
            case 2:
                TrackerLocationListener.deliverLocation((FallbackLocationTracker)this.first, (Location)this.second);
                return;
            default: {
                VerifiedProperties properties = (VerifiedProperties)this.first;
                SessionManager session = (SessionManager)this.second;
                // The properties go to the analytics sink only when their session equals the
                // manager's draft. A null properties or getSession() result throws here.
                if (properties.getSession().equals(session.getDraft())) {
                    AppServices.getLogger().onResult(properties.getProperties());
                }
                return;
            }
        }
    }
}
