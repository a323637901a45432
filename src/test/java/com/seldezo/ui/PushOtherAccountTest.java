package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.seldezo.ui.notifications.NotificationIconReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import app.chat.SessionManager;
import app.core2.AppState;
import app.ui.AppGlobals;
import stubs.server.StandIns;

/**
 * A push named ("pn") for another account stored on the device, while bob is signed in, shows a
 * notification for that account: its tap opens the conversation under that account, its swipe is
 * reported and takes it down, and its summary names the account.
 */
@RunWith(RobolectricTestRunner.class)
public class PushOtherAccountTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void alertPushForTheOtherAccountShowsItsNotification() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        String alice = aliceThenBob();
        pushAlert(alice);

        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                AppGlobals.appContext.getSystemService(Context.NOTIFICATION_SERVICE));
        SignedInApp.waitFor(() -> find(notifications) != null);
        Notification n = find(notifications);
        assertEquals("alice", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("carol", tap.getStringExtra("com.seldezo.name"));
        assertEquals(alice, tap.getStringExtra("com.seldezo.accountId"));
        Intent swipe = shadowOf(n.deleteIntent).getSavedIntent();
        assertEquals(NotificationIconReceiver.class.getName(), swipe.getComponent().getClassName());
        assertEquals(alice, swipe.getStringExtra("com.seldezo.accountId"));
        // The swipe takes the notification down, and with it its repeating alert sound.
        swipeAll();
        SignedInApp.waitFor(() -> find(notifications) == null);
    }

    /** A channel's alert push carries no sender ("username" is optional): it still shows. */
    @Test
    public void channelAlertPushWithoutSenderShowsItsNotification() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        String alice = aliceThenBob();
        FirebaseCloudMessagingService service = Robolectric.setupService(FirebaseCloudMessagingService.class);
        service.onNewToken("push-token");
        Bundle data = new Bundle();
        data.putString("type", "c");
        data.putString("channel", "news");
        data.putString("message", "meeting at noon");
        data.putString("pn", alice);
        service.onMessageReceived(new RemoteMessage(data));

        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                AppGlobals.appContext.getSystemService(Context.NOTIFICATION_SERVICE));
        SignedInApp.waitFor(() -> find(notifications) != null);
        assertEquals("news", shadowOf(find(notifications).contentIntent).getSavedIntent()
                .getStringExtra("com.seldezo.name"));
        swipeAll();
    }

    /** Swipes away every notification posted, as the user does. */
    static void swipeAll() throws Exception {
        for (Notification n : shadowOf((NotificationManager) AppGlobals.appContext
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (n.deleteIntent != null) {
                n.deleteIntent.send();
            }
        }
        SignedInApp.waitFor(() -> true);
    }

    /** Alice signs in, then bob: alice's account stays stored on the device. Her account's id. */
    static String aliceThenBob() {
        SignedInApp.waitFor(AppState::isReady);
        String alice = SignedInApp.signIn("alice", "secret1").getCurrentUser().getHost();
        SessionManager client = SignedInApp.signIn("bob", "secret2");
        SignedInApp.waitFor(() -> client.isSignedIn() && "bob".equals(client.getCurrentUser().getDisplayName()));
        return alice;
    }

    /** Carol's alert pushed for the account, as the push service hands it to the app. */
    static void pushAlert(String account) {
        FirebaseCloudMessagingService service = Robolectric.setupService(FirebaseCloudMessagingService.class);
        service.onNewToken("push-token");
        Bundle data = new Bundle();
        data.putString("type", "a");
        data.putString("username", "carol");
        data.putString("message", "call me");
        data.putString("pn", account);
        service.onMessageReceived(new RemoteMessage(data));
    }

    /** The posted notification whose tap opens the proxy screen (a conversation's). */
    private static Notification find(ShadowNotificationManager notifications) {
        for (Notification n : notifications.getAllNotifications()) {
            if (n.contentIntent != null && ProxyActivity.class.getName().equals(
                    shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName())) {
                return n;
            }
        }
        return null;
    }
}
