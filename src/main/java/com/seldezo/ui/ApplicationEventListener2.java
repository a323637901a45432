/*
 * Reacts to channel events for the application: an added channel's settings set the level of the
 * global log sink, and a removed channel is passed to the application's handler as a delayed
 * message.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import app.chat.ChannelEventListener;
import app.settings2.ConfigAccess;
import app.core2.AppState;
import app.ui.AppGlobals;

final class ApplicationEventListener2 implements ChannelEventListener {
    final SeldezoBaseApplication application;

    ApplicationEventListener2(SeldezoBaseApplication application) {
        this.application = application;
    }

    @Override
    public final void onChannelAdded(@NonNull ConfigAccess settings) {
        ConfigAccess config = AppState.getConfig();
        AppGlobals.getLogSink().setLevel(settings.debugLevelEntry().getValue());
    }

    @Override
    public final void onChannelRemoved(@NonNull ConfigAccess channel) {
        SeldezoBaseApplication application = this.application;
        // Message code 15 carries the removed channel as its object and is delivered 2000 ms later
        // on the handler's thread, not during this callback.
        SeldezoBaseApplication.getHandler(application).sendMessageDelayed(SeldezoBaseApplication.getHandler(application).obtainMessage(15, channel), 2000L);
    }
}
