package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowVibrator;

import app.buttons.ButtonOrigin;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.message.CallManager;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The clear-to-send alert of a talk press (the alert player's isExpanded, as the message starts
 * sending): its tone, snd/outgoing.wav, and its vibration; a silent ringer blocks the tone, and
 * the vibration stands in for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedAudio.class)
public class ClearToSendTest {
    private StandIns standIns;
    private LtPeer bob;

    @After
    public void tearDown() throws Exception {
        AppState.getMessaging().end();
        ShadowAudioRecord.clearSource();
        if (bob != null) {
            bob.close();
        }
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void talkPressPlaysTheToneAndVibrates() throws Exception {
        signInWithBob();
        talkToBob();
        PlayedAudio.awaitPlayed(tone());
        assertEquals(100, vibrator().getMilliseconds());
    }

    @Test
    public void silentRingerBlocksTheTone() throws Exception {
        signInWithBob();
        SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The vibration of its own is off.
        AppState.getConfig().vibrateCTSEntry().setValue(false);
        String id = talkToBob();
        SignedInApp.waitFor(() -> bob.packetsOf(id).size() >= 5);
        assertEquals(0, PlayedAudio.plays(tone()));
        assertEquals(100, vibrator().getMilliseconds());
    }

    /** Alice signed in, bob online on her list, as in PushToTalkTest. */
    private void signInWithBob() throws Exception {
        ShadowAudioRecord.setSource(new SignedInApp.Speech());
        standIns = SignedInApp.aliceWithBob();
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(() -> {
            Contact c = AppState.getClient().getContacts().findUser("bob");
            return c != null && !c.getMessages().isEmpty();
        });
    }

    /** Alice presses talk on bob; returns the message's id once bob has its connect. */
    private String talkToBob() throws Exception {
        PlayedAudio.clear();
        CallManager talk = AppState.getMessaging();
        talk.startFrom(ButtonOrigin.Screen, AppState.getPttButtons().getSettings(), AppState.getClient().getContacts().findUser("bob"), null, null);
        return String.valueOf(SignedInApp.awaitOn(bob, "message").get("message_id"));
    }

    private static byte[] tone() throws Exception {
        try (InputStream in = SeldezoBaseApplication.getInstance().getAssets().open("snd/outgoing.wav")) {
            return in.readAllBytes();
        }
    }

    private static ShadowVibrator vibrator() {
        return shadowOf((Vibrator) SeldezoBaseApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE));
    }
}
