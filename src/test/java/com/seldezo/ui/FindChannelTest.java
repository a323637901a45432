package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import app.channel.Channel2;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * Channel search: the search screen asks the search service at its fixed https host, which the
 * tests' hosts file (pom.xml) maps to the HTTPS stand-in, and lists the channel the stand-in holds.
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
        try {
            SignedInApp.signIn("alice", "secret-a");
            controller = Robolectric.buildActivity(FindChannelActivity.class).setup();
            controller.get().performSearch("hik");
            ListView list = controller.get().findViewById(com.ibnux.banten.R.id.find_channel_list);
            SignedInApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            Object row = list.getAdapter().getItem(0);
            assertEquals("hikers", ((Channel2) ((ContactRowBinder) row).item).getName());
        } finally {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            AppState.getClient().signOut();
            standIns.stop();
        }
    }
}
