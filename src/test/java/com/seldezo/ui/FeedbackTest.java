package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import android.content.Intent;
import android.widget.EditText;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;

import app.core2.AppState;
import com.seldezo.ui.settings.support.AboutActivity;
import stubs.server.StandIns;

/**
 * Send feedback: About's report-a-problem button opens the feedback screen, whose send button
 * posts the text with the log to the report service (the HTTPS stand-in) and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FeedbackTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void feedbackReachesTheReportService() throws Exception {
        // The report URL names no port: 443 of this run's own loopback address.
        standIns = SignedInApp.start(SignedInApp.ownHttps("carol", "secret3"));
        SignedInApp.signIn("carol", "secret3");

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.about_report_problem).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        ReportProblemActivity screen = Robolectric.buildActivity(ReportProblemActivity.class, next).setup().get();
        ((EditText) screen.findViewById(R.id.reportProblemEditText)).setText("The volume drops");
        RoboMenu menu = new RoboMenu(screen);
        screen.onPrepareOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.menu_send));

        SignedInApp.waitFor(screen::isFinishing);
        Map<String, Object> report = standIns.side().feedbackReports().get(0);
        assertEquals("carol.standin", report.get("username"));
        assertTrue(String.valueOf(report.get("data")).startsWith("The volume drops\n"));
    }
}
