package com.seldezo.ui;

import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * A push for the signed-in account (an alert from a contact) reaches the app through its Firebase
 * messaging service, once the service has saved its token: the client, offline, signs in again to
 * take what waits on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushWakeTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void alertPushSignsTheClientInAgain() throws Exception {
        standIns = SignedInApp.start("alice", "secret1");
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        client.disconnect();
        assertFalse(client.isSignedIn());

        FirebaseCloudMessagingService service = Robolectric.setupService(FirebaseCloudMessagingService.class);
        service.onNewToken("push-token");
        Bundle data = new Bundle();
        data.putString("type", "a");
        data.putString("username", "bob");
        data.putString("message", "call me");
        service.onMessageReceived(new RemoteMessage(data));
        SignedInApp.waitFor(client::isSignedIn);
    }
}
