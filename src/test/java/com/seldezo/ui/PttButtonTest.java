package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import android.content.Intent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import app.buttons.TalkMode;
import app.buttons2.HardwareButton;
import app.chat.AppServices;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A hardware PTT button: its key broadcast, as the manifest's PttButtonReceiver gets it, starts a
 * talk to the selected contact, and the release broadcast ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class PttButtonTest {
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        SignedInApp.freshButtonManager();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        AppState.getClient().signOut();
        if (standIns != null) {
            standIns.stop();
        }
    }

    @Test
    public void pttKeyBroadcastTalksToTheSelectedContact() throws Exception {
        ShadowAudioRecord.setSource(new SignedInApp.Speech());
        standIns = SignedInApp.aliceWithBob();
        SessionManager client = AppState.getClient();
        assertTrue(client.isSignedIn());
        // The device's PTT key (5007 for com.seldezo.ptt), saved as the add-button screen saves it.
        AppState.getPttButtons().isButtonActive(
                new HardwareButton(AppServices.getProxy().nextId(), "5007", TalkMode.HOLD_TO_TALK, true));
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SignedInApp.selectContact(client, "bob");
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.seldezo.ptt.down"));
            ShadowLooper.idleMainLooper();
            Map<String, Object> message = bob.await("message", 10000);
            assertNotNull("the connect reached bob", message);
            String id = String.valueOf(message.get("message_id"));
            SignedInApp.waitFor(() -> bob.packetsOf(id).size() >= 3);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.seldezo.ptt.up"));
            ShadowLooper.idleMainLooper();
            assertNotNull("the end reached bob", bob.await("end_message", 10000));
            assertEquals(id, String.valueOf(bob.await("end_message", 0).get("message_id")));
        }
    }
}
