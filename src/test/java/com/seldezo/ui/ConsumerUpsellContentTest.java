package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.ibnux.banten.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import stubs.server.StandIns;

/**
 * The consumer upsell content (the remote flag "enable_what_is_seldezo_work", on by default, has
 * the application install its UpsellManager): the add-account screen has it fetched from the
 * content host's /consumerupsell/content.json and shows the server's work account text.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConsumerUpsellContentTest {

    @Test
    public void serverContentShowsOnTheAddAccountScreen() throws Exception {
        StandIns standIns = SignedInApp.start(SignedInApp.ownHttps("alice", "secret-a"));
        ActivityController<AddAccountActivity> screen = null;
        try {
            standIns.side().putUpsellFile("content.json", ("{\"header\":{\"title\":\"Teams\"},\"content\":[],"
                    + "\"extras\":{\"seldezoWorkDescription\":\"Served for teams\"}}").getBytes(StandardCharsets.UTF_8));

            screen = Robolectric.buildActivity(AddAccountActivity.class).setup();
            TextView upsell = screen.get().findViewById(R.id.add_account_consumer_upsell);
            SignedInApp.waitFor(() -> upsell.getText().toString().equals("Served for teams"));
            assertEquals(View.VISIBLE, upsell.getVisibility());
        } finally {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            standIns.stop();
        }
    }
}
