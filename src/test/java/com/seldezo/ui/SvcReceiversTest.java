package com.seldezo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import app.chat.SessionManager;
import app.core.ServerClock;
import app.core2.AppState;
import app.core2.TimerManager;
import app.ui.SyncController;
import stubs.server.StandIns;

/**
 * The device's broadcasts that reach the receivers Svc registers while it runs, and the system's
 * alarms that reach the manifest's PowerManagerReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class SvcReceiversTest {

    /** A ringing phone holds the alert sounds: a pushed alert vibrates in place of its sound. */
    @Test
    public void alertDuringAPhoneCallVibrates() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        String alice = PushOtherAccountTest.aliceThenBob();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ServiceController<Svc> svc = Robolectric.buildService(Svc.class).create().startCommand(0, 1);
        try {
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
            PushOtherAccountTest.pushAlert(alice);
            Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            SignedInApp.waitFor(() -> shadowOf(vibrator).getPattern() != null);
            // Haptics.vibrateDouble, the alert's articulation.
            assertArrayEquals(new long[] {0, 150, 100, 150, 100, 150, 100, 150}, shadowOf(vibrator).getPattern());
        } finally {
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
            // The alert's repeats end with its notification.
            PushOtherAccountTest.swipeAll();
            svc.destroy();
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    /** The device's 24-hour switch (its time-changed broadcast) changes the times the app shows. */
    @Test
    public void timesFollowTheDevices24HourSetting() {
        SeldezoBaseApplication app = (SeldezoBaseApplication) RuntimeEnvironment.getApplication();
        SignedInApp.waitFor(app::isAppInitialized);
        ServiceController<Svc> svc = Robolectric.buildService(Svc.class).create();
        try {
            long afternoon = ServerClock.getServerTime() / 86400000L * 86400000L + 13 * 3600000L;
            Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            SignedInApp.waitFor(() -> true);
            assertTrue(ServerClock.formatTime(afternoon).matches(".*[AP]M.*"));

            Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            SignedInApp.waitFor(() -> true);
            assertFalse(ServerClock.formatTime(afternoon).matches(".*[AP]M.*"));
        } finally {
            ServerClock.resetFormatters();
            svc.destroy();
        }
    }

    /** Storage going away (its media broadcast) resets the session: it signs out and in again. */
    @Test
    public void storageRemovedSignsTheSessionInAgain() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret1");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        // The storage check reads the microphone's permission (PermissionChecker.isStorageGranted).
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        ServiceController<Svc> svc = Robolectric.buildService(Svc.class).create();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(Environment.getExternalStorageDirectory())));
            SignedInApp.waitFor(() -> standIns.lt().signedOut("alice"));
            SignedInApp.waitFor(() -> client.isSignedIn() && standIns.lt().connected("alice"));
        } finally {
            svc.destroy();
            client.signOut();
            standIns.stop();
        }
    }

    /**
     * The system's alarm for a timer, while Svc runs, fires it before its in-process delay: the
     * sleep timer of an app in the background (10 s) sends "sleep" at once.
     */
    @Test
    public void alarmFiresTheSleepTimer() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret1");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        ServiceController<Svc> svc = Robolectric.buildService(Svc.class).create().startCommand(0, 1);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        try {
            List<ShadowAlarmManager.ScheduledAlarm> fired = new ArrayList<>(alarms.getScheduledAlarms());
            long paused = System.nanoTime();
            home.pause();
            // The device wakes for each alarm the app sets from then on.
            SignedInApp.waitFor(() -> {
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    if (!fired.contains(alarm)) {
                        fired.add(alarm);
                        alarms.fireAlarm(alarm);
                    }
                }
                return standIns.lt().asleep("alice");
            });
            assertTrue(System.nanoTime() - paused < 10_000_000_000L);
        } finally {
            home.stop().destroy();
            svc.destroy();
            client.signOut();
            standIns.stop();
        }
    }

    /**
     * A timer whose alarm has fired (TimerManager.submit, as a location timeout uses it) fires
     * again from its next alarm, which carries the timer's new count.
     */
    @Test
    public void timerFiresAgainFromItsNextAlarm() {
        SeldezoBaseApplication app = (SeldezoBaseApplication) RuntimeEnvironment.getApplication();
        SignedInApp.waitFor(app::isAppInitialized);
        ServiceController<Svc> svc = Robolectric.buildService(Svc.class).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AtomicInteger fired = new AtomicInteger();
        long id = TimerManager.getInstance().submit(600_000, new SyncController.ProgressListener() {
            @Override
            public void onProgress(long generation) {
                fired.incrementAndGet();
            }

            @Override
            public void onComplete(long generation) {
            }
        }, "test timer");
        try {
            for (int i = 1; i <= 2; i++) {
                ShadowAlarmManager.ScheduledAlarm next = null;
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    if (alarm.operation != null && Uri.parse("id://" + id).equals(shadowOf(alarm.operation).getSavedIntent().getData())) {
                        next = alarm;
                    }
                }
                alarms.fireAlarm(next);
                int count = i;
                SignedInApp.waitFor(() -> fired.get() == count);
            }
        } finally {
            TimerManager.getInstance().isComplete(id);
            svc.destroy();
        }
    }
}
