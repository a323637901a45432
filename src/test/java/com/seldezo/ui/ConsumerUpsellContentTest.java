package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ibnux.banten.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import app.core2.AppState;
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
    /**
     * The add-account screen's upsell link (AddAccountSpanListener) opens the upsell page,
     * ConsumerUpsellActivity, with the served content; its button opens the content's link, tagged
     * with the add-account campaign.
     */
    @Test
    public void upsellLinkOpensThePageAndItsButtonTheLink() throws Exception {
        StandIns standIns = SignedInApp.start(SignedInApp.ownHttps("alice", "secret-a"));
        ActivityController<AddAccountActivity> screen = null;
        ActivityController<ConsumerUpsellActivity> page = null;
        try {
            standIns.side().putUpsellFile("content.json", ("{\"header\":{\"title\":\"Teams\"},\"content\":[],"
                    + "\"extras\":{\"seldezoWorkDescription\":\"Served for teams\",\"buttonText\":\"Try it\","
                    + "\"buttonUrl\":\"https://www.apphost.example/teams\"}}").getBytes(StandardCharsets.UTF_8));
            screen = Robolectric.buildActivity(AddAccountActivity.class).setup();
            TextView upsell = screen.get().findViewById(R.id.add_account_consumer_upsell);
            SignedInApp.waitFor(() -> upsell.getText().toString().equals("Served for teams"));
            Spanned text = (Spanned) upsell.getText();
            text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(upsell);

            Intent opened = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(ConsumerUpsellActivity.class.getName(), opened.getComponent().getClassName());
            page = Robolectric.buildActivity(ConsumerUpsellActivity.class, opened).setup();
            ListView list = page.get().findViewById(R.id.consumerUpsellContentListView);
            SignedInApp.waitFor(() -> list.getAdapter() != null);
            View header = list.getAdapter().getView(0, null, list);
            assertEquals("Teams", ((TextView) header.findViewById(R.id.consumerUpsellTitle)).getText().toString());
            Button button = page.get().findViewById(R.id.consumerUpsellButton);
            assertEquals("Try it", button.getText().toString());
            button.performClick();
            String link = shadowOf(page.get()).getNextStartedActivity().getDataString();
            assertTrue(link, link.startsWith("https://www.apphost.example/teams?") && link.contains("utm_campaign=addaccount"));
        } finally {
            if (page != null) {
                page.pause().stop().destroy();
            }
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            standIns.stop();
        }
    }

    /**
     * Served content that is not JSON is asked for again: the next add-account screen shows what
     * the content host serves by then.
     */
    @Test
    public void unreadableContentIsFetchedAgain() throws Exception {
        StandIns standIns = SignedInApp.start(SignedInApp.ownHttps("alice", "secret-a"));
        ActivityController<AddAccountActivity> screen = null;
        try {
            standIns.side().putUpsellFile("content.json", "<html>".getBytes(StandardCharsets.UTF_8));
            SignedInApp.waitFor(AppState::isReady);
            screen = Robolectric.buildActivity(AddAccountActivity.class).setup();
            SignedInApp.waitFor(() -> !AppState.getNavigator().isLoading());
            screen.pause().stop().destroy();

            standIns.side().putUpsellFile("content.json", ("{\"header\":{\"title\":\"Teams\"},\"content\":[],"
                    + "\"extras\":{\"seldezoWorkDescription\":\"Served for teams\"}}").getBytes(StandardCharsets.UTF_8));
            screen = Robolectric.buildActivity(AddAccountActivity.class).setup();
            TextView upsell = screen.get().findViewById(R.id.add_account_consumer_upsell);
            SignedInApp.waitFor(() -> upsell.getText().toString().equals("Served for teams"));
        } finally {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            standIns.stop();
        }
    }

    /** With no content served, the upsell page's rows show the app's own icons that its content names. */
    @Test
    public void defaultContentRowsShowTheirIcons() throws Exception {
        StandIns standIns = SignedInApp.start(SignedInApp.ownHttps("alice", "secret-a"));
        ActivityController<ConsumerUpsellActivity> page = null;
        try {
            page = Robolectric.buildActivity(ConsumerUpsellActivity.class).setup();
            ListView list = page.get().findViewById(R.id.consumerUpsellContentListView);
            SignedInApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
            View row = list.getAdapter().getView(1, null, list);
            assertNotNull(((ImageView) row.findViewById(R.id.consumerUpsellItemImageView)).getDrawable());
        } finally {
            if (page != null) {
                page.pause().stop().destroy();
            }
            standIns.stop();
        }
    }
}
