package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Report abuse: a contact's profile opens the report screen, whose spam button posts the report
 * to the reports service (the HTTPS stand-in at its fixed host) and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReportAbuseTest {
    private StandIns standIns;
    private ActivityController<ProfileActivity> profileScreen;
    private ActivityController<MainActivity> talkScreen;
    private LtPeer bob;

    @After
    public void tearDown() {
        if (profileScreen != null) {
            profileScreen.destroy();
        }
        if (talkScreen != null) {
            talkScreen.pause().stop().destroy();
            bob.close();
        }
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void profileReportsUserAsSpam() throws Exception {
        // The reports URL names no port: 443 of this run's own loopback address.
        standIns = SignedInApp.start(SignedInApp.ownHttps("carol", "secret3", "dave", "secret4"));
        SignedInApp.signIn("carol", "secret3");

        Intent contact = new Intent(AppState.getContext(), ProfileActivity.class)
                .putExtra("type", "CONTACT").putExtra("contact_name", "dave").putExtra("contact_type", 0);
        profileScreen = Robolectric.buildActivity(ProfileActivity.class, contact).setup();
        ProfileActivity profile = profileScreen.get();
        profile.findViewById(R.id.profile_report_profile).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, next).setup().get();
        screen.findViewById(R.id.report_spam).performClick();

        SignedInApp.waitFor(screen::isFinishing);
        Map<String, Object> report = standIns.side().abuseReports().get(0);
        assertEquals("abusive-user", report.get("kind"));
        assertEquals("dave", report.get("reported_user"));
        assertEquals("spam", report.get("type"));
        assertEquals("carol", report.get("user"));
    }

    /** A channel's profile reports the channel: the report screen asks why, about the channel. */
    @Test
    public void profileReportsChannel() throws Exception {
        standIns = SignedInApp.start(SignedInApp.ownHttps("alice", "secret1", "bob", "secret2"));
        standIns.lt().addChannel("team", "bob", false, java.util.List.of("alice", "bob"));
        SignedInApp.signIn("alice", "secret1");
        SignedInApp.connectChannel(AppState.getClient(), "team");

        Intent channel = new Intent(AppState.getContext(), ProfileActivity.class)
                .putExtra("type", "CONTACT").putExtra("contact_name", "team").putExtra("contact_type", 1);
        profileScreen = Robolectric.buildActivity(ProfileActivity.class, channel).setup();
        ProfileActivity profile = profileScreen.get();
        profile.findViewById(R.id.profile_report_profile).performClick();
        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        assertEquals("Why are you reporting this channel?", ((TextView) screen.findViewById(R.id.report_information)).getText().toString());
        screen.findViewById(R.id.report_spam).performClick();
        SignedInApp.waitFor(screen::isFinishing);
        assertEquals("team", standIns.side().abuseReports().get(0).get("channel"));
    }

    /** A channel's talk screen, Users tab: a member's long press menu reports another member in the channel. */
    @Test
    public void usersListReportsChannelUser() throws Exception {
        standIns = SignedInApp.start(SignedInApp.ownHttps("alice", "secret1", "bob", "secret2"));
        bob = SignedInApp.teamWithBob(standIns);
        talkScreen = SignedInApp.talkScreen(SignedInApp.connectChannel(AppState.getClient(), "team"));
        MainActivity home = talkScreen.get();
        home.handleCommonClick(R.id.menu_show_users);
        ListView users = home.findViewById(R.id.details_users_list);
        SignedInApp.waitFor(() -> HomeScreenTest.rowShowing(users, "bob") >= 0);
        int row = HomeScreenTest.rowShowing(users, "bob");
        users.getOnItemLongClickListener().onItemLongClick(users, null, row, users.getAdapter().getItemId(row));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = HomeScreenTest.rowShowing(menu, "Report user");
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, menu.getAdapter().getItemId(item));

        ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(23, next.requestCode);
        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, next.intent).setup().get();
        screen.findViewById(R.id.report_spam).performClick();
        SignedInApp.waitFor(screen::isFinishing);
        Map<String, Object> report = standIns.side().abuseReports().get(0);
        assertEquals("bob", report.get("reported_user"));
        assertEquals("team", report.get("channel"));
    }
}
