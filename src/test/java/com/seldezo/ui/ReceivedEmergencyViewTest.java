package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ibnux.banten.R;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Another member's emergency on the emergency channel, in the channel's talk screen: its row
 * (ReceivedEmergencyView) names him, readable on the row's background on the default dark theme,
 * and shows the location he sent with it; a tap opens the map.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedEmergencyViewTest {
    private StandIns standIns;
    private LtPeer bob;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        bob.close();
        standIns.stop();
    }

    @Test
    public void othersEmergencyShowsHisNameAndLocation() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = SignedInApp.sosWithBob(standIns);
        SessionManager client = AppState.getClient();
        Channel2 sos = client.getContactList().findChannel("sos");
        bob.command(Map.of("command", "emergency_start", "to", "sos", "emergency_id", "e1"));
        bob.command(Map.of("command", "send_location", "to", "sos", "latitude", 52.5163, "longitude", 13.3777,
                "acc", 8, "rgl", "Pariser Platz", "id", 9, "uid", "l1", "timestamp", System.currentTimeMillis(),
                "emergency_id", "e1"));
        SignedInApp.waitFor(() -> client.getEmergencyManager().hasEmergencyFrom(sos)
                && client.getMessageView().findEmergencyMessage(512, "e1") != null);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        home.openContact(sos, 1);
        ViewPager pager = home.findViewById(R.id.details_emergencies_pager);
        SignedInApp.waitFor(() -> pager.isShown() && pager.getChildCount() == 1
                && "Pariser Platz".equals(text(pager.getChildAt(0), R.id.locationText)));
        View row = pager.getChildAt(0);
        assertEquals("bob", text(row, R.id.nameText));
        // Readable on the row's background, on the app's default dark theme.
        TextView name = row.findViewById(R.id.nameText);
        assertTrue("name in " + Integer.toHexString(name.getCurrentTextColor()), SignedInApp.contrast(name) >= 3);

        row.findViewById(R.id.locationPin).performClick();
        assertEquals(LocationActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Two members' emergencies: the row's next and previous buttons page between them. */
    @Test
    public void nextAndPreviousPageThroughTwoEmergencies() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b", "carol", "secret-c");
        standIns.lt().addChannel("sos", "bob", false, List.of("alice", "bob", "carol"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        try (LtPeer carol = LtPeer.signIn(standIns.ltPort(), "carol", "secret-c")) {
            SignedInApp.waitFor(AppState::isReady);
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            AppState.getConfig().emergencyButtonChannelNameEntry().setValue("sos");
            Channel2 sos = SignedInApp.connectChannel(client, "sos");
            bob.command(Map.of("command", "emergency_start", "to", "sos", "emergency_id", "e1"));
            carol.command(Map.of("command", "emergency_start", "to", "sos", "emergency_id", "e2"));
            SignedInApp.waitFor(() -> client.getEmergencyManager().getEmergencies().size() == 2);

            controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity home = controller.get();
            home.openContact(sos, 1);
            ViewPager pager = home.findViewById(R.id.details_emergencies_pager);
            SignedInApp.waitFor(() -> pager.isShown() && pager.getAdapter().getCount() == 2);
            assertEquals(0, pager.getCurrentItem());
            home.findViewById(R.id.next_emergency_button).performClick();
            assertEquals(1, pager.getCurrentItem());
            home.findViewById(R.id.previous_emergency_button).performClick();
            assertEquals(0, pager.getCurrentItem());
        }
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
