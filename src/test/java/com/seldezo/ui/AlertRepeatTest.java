package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The repeating alert sound of a notification (soundtimer through the notification center): an
 * alert pushed for another account on the device plays its sound again each repeat interval, as
 * many times as the repeat limit says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedAudio.class)
public class AlertRepeatTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void pushedAlertSoundRepeatsUpToTheLimit() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        String alice = SignedInApp.signIn("alice", "secret1").getCurrentUser().getUsername();
        SessionManager client = SignedInApp.signIn("bob", "secret2");
        SignedInApp.waitFor(() -> client.isSignedIn() && "bob".equals(client.getCurrentUser().getDisplayName()));
        // As the notification settings set them: three plays, 10 s apart.
        AppState.getConfig().maxAlertRepeatsEntry().setValue(3);
        AppState.getConfig().callAlertRepeatIntervalEntry().setValue(10);
        String ring = ring();
        PlayedAudio.clear();

        FirebaseCloudMessagingService service = Robolectric.setupService(FirebaseCloudMessagingService.class);
        service.onNewToken("push-token");
        Bundle data = new Bundle();
        data.putString("type", "a");
        data.putString("username", "carol");
        data.putString("message", "call me");
        data.putString("pn", alice);
        service.onMessageReceived(new RemoteMessage(data));
        SignedInApp.waitFor(() -> plays(ring) == 1);
        // The repeats run on the app's timers, 10 s apart; a fourth would come 10 s after the third.
        SignedInApp.waitFor(() -> plays(ring) == 3, 30);
        long end = System.nanoTime() + Duration.ofMillis(11000).toNanos();
        SignedInApp.waitFor(() -> System.nanoTime() > end || plays(ring) > 3, 15);
        assertEquals(3, plays(ring));
    }

    /** How many times the alert sound played whole. */
    private static int plays(String ring) {
        String all = text(PlayedAudio.played(16000));
        int count = 0;
        for (int i = all.indexOf(ring); i >= 0; i = all.indexOf(ring, i + ring.length())) {
            count++;
        }
        return count;
    }

    private static String ring() throws Exception {
        byte[] wav;
        try (InputStream in = SeldezoBaseApplication.getInstance().getAssets().open("snd/alert.wav")) {
            wav = in.readAllBytes();
        }
        short[] samples = new short[(wav.length - 44) / 2];
        ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return text(samples);
    }

    private static String text(short[] samples) {
        char[] c = new char[samples.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) samples[i];
        }
        return new String(c);
    }
}
