package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import app.channel.Channel2;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * Channel search: the search screen asks the search service at its fixed https host, which the
 * tests' hosts file (pom.xml) maps to the HTTPS stand-in, and lists the channel the stand-in holds;
 * the found channel's profile adds it.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FindChannelTest {
    @Test
    public void searchFindsTheChannel() throws Exception {
        // The app's https URLs name no port: 443 of this run's own loopback address.
        StandIns standIns = SignedInApp.start(SignedInApp.ownHttps("alice", "secret-a", "bob", "secret-b").channel("hikers", "bob", false, "bob"));
        ActivityController<FindChannelActivity> controller = null;
        ActivityController<ProfileActivity> screen = null;
        try {
            SignedInApp.signIn("alice", "secret-a");
            controller = Robolectric.buildActivity(FindChannelActivity.class).setup();
            controller.get().performSearch("hik");
            ListView list = controller.get().findViewById(com.ibnux.banten.R.id.find_channel_list);
            SignedInApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            Object row = list.getAdapter().getItem(0);
            assertEquals("hikers", ((Channel2) ((ContactRowBinder) row).item).getName());
            // Its row opens the channel's profile, request 13.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
            ShadowActivity.IntentForResult profile = shadowOf(controller.get()).getNextStartedActivityForResult();
            assertEquals(13, profile.requestCode);
            assertEquals("hikers", profile.intent.getStringExtra("contact_name"));
            // The profile of the channel, not yet in the list, offers to add it.
            screen = Robolectric.buildActivity(ProfileActivity.class, profile.intent).setup();
            RoboMenu menu = new RoboMenu(screen.get());
            ProfileActivity shown = screen.get();
            SignedInApp.waitFor(() -> shown.onPrepareOptionsMenu(menu) && menu.findItem(com.ibnux.banten.R.id.menu_add) != null);
            shown.onOptionsItemSelected(menu.findItem(com.ibnux.banten.R.id.menu_add));
            SignedInApp.waitFor(() -> AppState.getClient().getContactList().findChannel("hikers") != null);
        } finally {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    /** The screen opens with the trending searches, `/search_trending`. */
    @Test
    public void trendingSearchesShowWhenTheScreenOpens() throws Exception {
        suggestionsAfterTyping(null, List.of("bikers", "hikers"));
    }

    /** Typed text, after the 1 s pause, shows the server's suggestions for it, `/suggest_query`. */
    @Test
    public void suggestionsFollowTheTypedText() throws Exception {
        suggestionsAfterTyping("hik", List.of("hikers"));
    }

    private static void suggestionsAfterTyping(String text, List<String> expected) throws Exception {
        StandIns standIns = SignedInApp.start(SignedInApp.ownHttps("alice", "secret-a", "bob", "secret-b")
                .channel("hikers", "bob", false, "bob").channel("bikers", "bob", false, "bob"));
        ActivityController<FindChannelActivity> controller = null;
        try {
            SignedInApp.signIn("alice", "secret-a");
            controller = Robolectric.buildActivity(FindChannelActivity.class).setup();
            if (text != null) {
                ((EditText) controller.get().findViewById(com.ibnux.banten.R.id.find_channel_name)).setText(text);
            }
            ListView list = controller.get().findViewById(com.ibnux.banten.R.id.find_channel_suggestions_list);
            SignedInApp.waitFor(() -> titles(list).equals(expected));
        } finally {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Kind 2 rows are the server's; kind 1 the recent searches (an earlier test's).
            Object row = list.getAdapter().getItem(i);
            if (row instanceof SearchSuggestionItem && ((SearchSuggestionItem) row).getKind() == 2) {
                out.add(((SearchSuggestionItem) row).getTitle());
            }
        }
        return out;
    }
}
