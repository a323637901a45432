package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core2.AppState;
import app.notification.NotificationItem;
import soundtimer.SoundTimers;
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
        if (standIns != null) {
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    @Test
    public void pushedAlertSoundRepeatsUpToTheLimit() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        String alice = PushOtherAccountTest.aliceThenBob();
        // As the notification settings set them: three plays, 10 s apart.
        AppState.getConfig().maxAlertRepeatsEntry().setValue(3);
        AppState.getConfig().callAlertRepeatIntervalEntry().setValue(10);
        byte[] ring;
        try (InputStream in = SeldezoBaseApplication.getInstance().getAssets().open("snd/alert.wav")) {
            ring = in.readAllBytes();
        }
        PlayedAudio.clear();

        PushOtherAccountTest.pushAlert(alice);
        SignedInApp.waitFor(() -> PlayedAudio.plays(ring) == 1);
        // The repeats run on the app's timers, 10 s apart (a loaded machine may lag behind them); a
        // fourth would come 10 s after the third.
        SignedInApp.waitFor(() -> PlayedAudio.plays(ring) == 3, 60);
        long end = System.nanoTime() + Duration.ofMillis(11000).toNanos();
        SignedInApp.waitFor(() -> System.nanoTime() > end || PlayedAudio.plays(ring) > 3, 15);
        assertEquals(3, PlayedAudio.plays(ring));
    }

    /** Settings that lower the repeat limit below the plays made end every running repeat. */
    @Test
    public void lowerLimitEndsTheRunningRepeats() {
        int[] limit = {3};
        int[] plays = {0};
        SoundTimers timers = new SoundTimers() {
            @Override
            protected long getDuration(int forType, boolean forChannel) {
                return 10000;
            }

            @Override
            protected int getCount(int forType, boolean forChannel) {
                return limit[0];
            }

            @Override
            protected void play(NotificationItem item, boolean isChannel) {
                plays[0]++;
            }
        };
        NotificationItem alert = new NotificationItem(1, null, 0L, null, AppState.getLanguageManager());
        timers.start("a", alert, false);
        timers.start("b", alert, true);
        limit[0] = 1;
        timers.refreshTimers();
        // Both repeats went idle, so the next alert starts a new one that plays at once.
        limit[0] = 3;
        timers.start("c", alert, false);
        assertEquals(3, plays[0]);
    }
}
