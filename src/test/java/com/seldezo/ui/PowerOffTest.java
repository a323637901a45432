package com.seldezo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.account.Account2;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.AppStorage;
import stubs.server.StandIns;

/**
 * While Svc runs, the device's shutdown broadcast reaches its power-off receiver, which writes the
 * account's preferences out at once (they are otherwise saved 5 s after a change).
 */
@RunWith(RobolectricTestRunner.class)
public class PowerOffTest {
    @Test
    public void shutdownSavesTheAccountPreferences() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret1");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        ServiceController<Svc> svc = Robolectric.buildService(Svc.class).create();
        try {
            String key = Account2.getSettingsPath("alice", client.getAccount().getCustomStatus());
            // A contact's volume, as the profile's volume slider keeps it (a name no other test
            // gives a volume: the account's stored preferences outlast a test).
            AppState.getChannelInfo().setInt("poweroff-dave", 40);
            assertFalse(stored(key).optJSONObject("gains") != null && stored(key).optJSONObject("gains").has("poweroff-dave"));

            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
            SignedInApp.waitFor(() -> true);
            assertTrue(stored(key).getJSONObject("gains").has("poweroff-dave"));
        } finally {
            svc.destroy();
            client.signOut();
            standIns.stop();
        }
    }

    private static JSONObject stored(String key) throws Exception {
        String text = ((AppStorage) AppStorage.getInstance()).getSecret(key);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }
}
