package app.analytics2;

import android.os.Bundle;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import app.core2.AppState;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.WelcomeActivity;
import stubs.server.StandIns;

/**
 * The app's analytics router hands an event to the clients its flags name: the welcome screen's
 * view, under the team product's flag, reaches that product's Amplitude client, with the user
 * properties gathered since the start (the client's own debug log tells what it takes; the client,
 * like the app's sinks, lives as long as the JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsClientsTest {
    private ActivityController<WelcomeActivity> welcome;

    @After
    public void tearDown() {
        if (welcome != null) {
            welcome.pause().stop().destroy();
        }
    }

    @Test
    public void welcomeScreenViewReachesTheTeamClient() {
        SignedInApp.awaitClient();
        // The team product's client, as AmplitudeManager names it.
        Amplitude.getInstance("team").setLogLevel(Log.DEBUG);
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        SignedInApp.waitFor(() -> ShadowLog.getLogsForTag("com.amplitude.api.AmplitudeClient").stream()
                .anyMatch(item -> item.msg.equals("Logged event to Amplitude: welcome_screen_view")));
        // The client, started for that view, got the user properties gathered since the app's start
        // (the push permission's) as an identify.
        SignedInApp.waitFor(() -> ShadowLog.getLogsForTag("com.amplitude.api.AmplitudeClient").stream()
                .anyMatch(item -> item.msg.equals("Logged event to Amplitude: $identify")));
    }

    /** Firebase Analytics, which takes the general events: the names it is handed (robolectric.properties). */
    @Implements(value = FirebaseAnalytics.class, isInAndroidSdk = false)
    public static class FirebaseEvents {
        static final List<String> names = new CopyOnWriteArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            names.add(name);
        }
    }

    /**
     * A work account signs in: the app-health plug-in starts its monitor, and its report, which
     * the router hands on only for a user identified on a network (flag 1), reaches Firebase.
     */
    @Test
    public void appHealthOfAWorkAccountIsReported() throws Exception {
        FirebaseEvents.names.clear();
        StandIns standIns = SignedInApp.start("alice", "secret-a");
        try {
            SignedInApp.waitFor(AppState::isReady);
            SignedInApp.signIn("alice", "secret-a", "standin.workhost.example");
            SignedInApp.waitFor(() -> FirebaseEvents.names.contains("app_health"));
        } finally {
            AppState.getClient().signOut();
            standIns.stop();
        }
    }
}
