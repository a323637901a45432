/*
 * Receives intents from notifications, headset voice-search actions, settings shortcuts and links,
 * acts on them without showing any UI, and finishes itself on every path. onCreate tries the
 * shared proxyHandler first, then the two notification handlers, and stops at the first one that
 * accepts the intent. Only when none accepts it is the action or an extra matched against the
 * fixed cases, with a data URI as the last resort. proxyHandler also builds the intents and
 * pending intents that point back at this activity, so those intents come back through the same
 * dispatch.
 */
package com.seldezo.ui;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.buttons.ButtonKind;
import app.buttons.ButtonOrigin;
import app.buttons.ButtonState;
import app.chat.AppServices;
import app.chat.ContactBase;
import com.ibnux.banten.R;
import com.seldezo.platform.input.SeldezoSimulatedKeyEvent;
import app.core2.AppState;
import dagger.hilt.android.AndroidEntryPoint;
import javax.inject.Inject;
import app.ui.AppGlobals;
import app.ui.Logger;
import app.button.KeyDispatcher;
import app.button.PressInfo;
import app.sort.LinkHandler;
import app.notification.NotificationActions;
import app.notification.NotificationIntents;
import ptt.PttController;
import app.core.BroadcastHandler;

@AndroidEntryPoint
public class ProxyActivity extends ComponentActivityBase {
    /**
     * Keyed by the "(PROXY1)" tag; its intents target this activity, so dispatch in onCreate
     * receives them.
     */
    public static final BroadcastHandler proxyHandler = new BroadcastHandler("(PROXY1)") {

        @Override
        protected final Logger getLogger() {
            return AppGlobals.getLogSink();
        }

        @Override
        public final Intent createIntent() {
            return new Intent(AppGlobals.getAppContext(), ProxyActivity.class);
        }

        @Override
        public final PendingIntent createPendingIntent(Intent intent) {
            // FLAG_UPDATE_CURRENT with the fixed request code 0 means an equal intent reuses the
            // existing pending intent and replaces its extras; FLAG_IMMUTABLE exists from API 23,
            // so older releases get only the update flag.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 23) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            return PendingIntent.getActivity(AppGlobals.getAppContext(), 0, intent, flags);
        }
    };

    /**
     * The same handler, under the name the status bar notifications use for dismissible actions.
     */
    public static final BroadcastHandler broadcastHandler = proxyHandler;

    @Override
    public final void setTheme(int i) {
        // The passed theme id is discarded: the night-mode setting is read from config, then one
        // of the two invisible styles is chosen, so the Theme_Translucent_NoTitleBar passed in
        // onCreate never reaches super.
        setNightMode(AppState.getConfig().booleanEntryAlias().getValue());
        i = isNightMode()
            ? R.style.Invisible_White
            : R.style.Invisible_Black;
        super.setTheme(i);
    }

    @TargetApi(
        value = Build.VERSION_CODES.M
    )
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the invisible style applies before the window is created.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();

            // A null action skips the proxy handler but still reaches the notification handlers
            // below.
            if (action != null && proxyHandler.dispatch(action, this, intent)) {
                finish();
                return;
            }
            if (NotificationActions.handleNotificationIntent(this, intent) || NotificationIntents.handleIntent(this, intent)) {
                finish();
                return;
            }

            if ("com.kyocera.intent.EXTEND_ACTION_CAMERAKEYEVENT".equalsIgnoreCase(action)) {
                // Rebroadcasts only the action string; extras and data of the incoming intent are
                // not carried over.
                Intent broadcast = new Intent(intent.getAction());
                sendBroadcast(broadcast);
            } else if (
                "android.speech.action.WEB_SEARCH".equalsIgnoreCase(action) ||
                "android.speech.action.VOICE_SEARCH_HANDS_FREE".equalsIgnoreCase(action)
            ) {
                // A voice search intent from a headset is handled as a PTT button event
                KeyDispatcher dispatcher = AppServices.getSessionStore();
                ContactBase button = null;
                // The last button is read only once app state is ready; otherwise button stays
                // null and the whole block is skipped.
                if (AppState.isReady()) {
                    button = AppState.getPttButtons().getLastButton();
                }

                if (dispatcher != null && button != null) {
                    // A standard headset gets a simulated key event carrying the action; a button
                    // of any other origin is treated as a release of its PTT key.
                    if (button.getType() == ButtonOrigin.Headset1) {
                        AppGlobals.getLogSink().warn("(MEDIA KEY) Web search " + action + " from a standard headset");
                        dispatcher.onKeyEvent(new SeldezoSimulatedKeyEvent(action));
                    } else {
                        AppGlobals.getLogSink().warn("(MEDIA KEY) Web search " + action + " instead of key up");
                        dispatcher.consumeKey(
                            new PressInfo(
                                button,
                                ButtonState.RELEASED,
                                ButtonKind.Ptt1
                            ),
                            null
                        );
                    }

                    // Runs after either branch, and the external release is sent only for an
                    // enabled button when a PTT controller exists.
                    dispatcher.markEventTime();
                    if (button.isEnabled()) {
                        PttController controller = AppState.getPttController();
                        if (controller != null) {
                            controller.onExternalRelease();
                        }
                    }
                }
            } else if (intent.getBooleanExtra("com.seldezo.fromBatteryOptimizations", false)) {
                // The warning is cleared after the settings screen is requested; with no running
                // service instance it is left as is.
                UiUtils.openBatterySettings(this);
                Svc service = Svc.getInstance();
                if (service != null) {
                    service.clearBatteryWarning(true);
                }
            } else if (intent.getBooleanExtra("com.seldezo.fromDrawOverlays", false)) {
                UiUtils.openOverlaySettings(this);
                Svc service = Svc.getInstance();
                if (service != null) {
                    service.clearOverlayWarning(true);
                }
            } else {
                Uri uri = intent.getData();
                // handleUri returning null means it did not take the link, so openUri is used as
                // the fallback.
                if (uri != null && this.linkHandler.handleUri(uri, this) == null) {
                    this.linkHandler.openUri(uri, this);
                }
            }
        }

        // Reached by every path that did not return early, so the activity never stays on screen.
        finish();
    }

    /**
     * Filled by Hilt during super.onCreate, before the URI branch uses it.
     */
    @Inject
    LinkHandler linkHandler;
}
