package app.analytics2;

import android.util.Log;

import com.amplitude.api.Amplitude;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.WelcomeActivity;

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
}
