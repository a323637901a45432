/*
 * Receives notification broadcasts and passes each one along a chain of handlers until one accepts
 * it. The static proxy builds the explicit intent and the PendingIntent that target this receiver.
 * Incoming broadcasts are logged, then offered first to the proxy, then to NotificationActions,
 * and finally to NotificationIntents.
 */
package com.seldezo.ui.notifications;

import app.core2.AppState;
import androidx.annotation.NonNull;
import app.core.BroadcastHandler;
import app.notification.NotificationActions;
import app.notification.NotificationIntents;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;
import app.ui.Logger;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationIconReceiver extends BroadcastReceiver {
    /**
     * Shared handler that both creates the broadcasts aimed at this receiver and dispatches them
     * when they arrive.
     */
    public static final BroadcastHandler proxy = new BroadcastHandler("(PROXY2)") {
        @NonNull
        @Override
        public final Intent createIntent() {
            ConfigAccess config = AppState.getConfig();
            return new Intent(AppGlobals.getAppContext(), NotificationIconReceiver.class);
        }

        @NonNull
        @Override
        public final PendingIntent createPendingIntent(@NonNull Intent intent) {
            ConfigAccess config = AppState.getConfig();
            // Request code 0 combined with FLAG_UPDATE_CURRENT means a matching pending intent is
            // reused with the new extras. FLAG_IMMUTABLE is added only on API 23 and above, where
            // the flag exists.
            return PendingIntent.getBroadcast(AppGlobals.getAppContext(), 0, intent, (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        @NonNull
        @Override
        protected final Logger getLogger() {
            ConfigAccess config = AppState.getConfig();
            return AppGlobals.getLogSink();
        }
    };

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            ConfigAccess config = AppState.getConfig();
            AppGlobals.getLogSink().info("Received a bad notification broadcast without an intent");
        } else {
            String action = intent.getAction();
            ConfigAccess config = AppState.getConfig();
            AppGlobals.getLogSink().warn("Received notification broadcast [" + action + "] and extras " + intent.getExtras());
            // Each handler returns whether it took the intent. A false result passes the intent to
            // the next handler, and NotificationIntents is the final fallback, whose result is not
            // checked.
            if (!proxy.dispatch(action, context, intent)) {
                if (!NotificationActions.handleNotificationIntent(context, intent)) {
                    NotificationIntents.handleIntent(context, intent);
                }
            }
        }
    }
}
