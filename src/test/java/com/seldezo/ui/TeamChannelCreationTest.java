package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.ibnux.banten.R;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import app.core2.AppState;
import app.core2.FeatureFlags;
import com.seldezo.ui.webview.WebViewBridge;
import com.seldezo.platform.plugins.PlugInActivity;
import stubs.server.SideServices;
import stubs.server.StandIns;

/**
 * Under the remote flag "enable_team_channel_creation" at the app's start, a team account's home
 * Channels tab button is the channel creation plug-in's: it opens the team's create-channel page
 * with a team API session, whose bridge then opens the made channel's talk screen.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TeamChannelCreationTest {
    private static SideServices flags;
    private StandIns standIns;
    private ActivityController<MainActivity> home;
    private ActivityController<PlugInActivity> page;

    /** The flag as an earlier start fetched and activated it: the next start reads it at once. */
    @BeforeClass
    public static void flagOn() throws Exception {
        flags = SignedInApp.activateFlags("enable_team_channel_creation", true);
    }

    @After
    public void tearDown() {
        if (page != null) {
            page.destroy();
        }
        home.pause().stop().destroy();
        AppState.getClient().signOut();
        SignedInApp.clearFlags(flags, () -> !FeatureFlags.getInstance().isTeamChannelCreationEnabled(), "enable_team_channel_creation");
        standIns.stop();
    }

    @Test
    public void channelsTabButtonOpensTheCreationPage() throws Exception {
        standIns = SignedInApp.startWorkNetwork("north", "teams.example", "ann", "secret1");
        standIns.lt().addChannel("crew", "ann", true, List.of("ann"));
        SignedInApp.signIn("ann", "secret1", "north.teams.example");
        SignedInApp.waitFor(() -> AppState.getClient().isReady());

        home = Robolectric.buildActivity(MainActivity.class).setup();
        // The Channels tab (3), whose button is the plug-in's.
        home.get().showContacts(null, 3);
        String label = AppState.getLanguageManager().getString("button_add_channel");
        View[] fab = new View[1];
        SignedInApp.waitFor(() -> (fab[0] = AddUserTest.viewDescribed(home.get().findViewById(R.id.main_home), label)) != null);
        fab[0].performClick();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        page = Robolectric.buildActivity(PlugInActivity.class, next).setup();
        WebView web = page.get().findViewById(R.id.web_view);
        SignedInApp.waitFor(() -> !TextUtils.isEmpty(shadowOf(web).getLastLoadedUrl()));
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/ui/create-channel", url.getPath());
        assertEquals("ann", standIns.side().teamSessionUser(url.getQueryParameter("sid")));

        // The page's script, once its channel is made, opens the channel's talk screen and closes.
        SignedInApp.waitFor(() -> AppState.getClient().getContactList().findChannel("crew") != null);
        ((WebViewBridge) shadowOf(web).getJavascriptInterface("SeldezoWebView")).navigateToTalkScreen("crew", true);
        SignedInApp.waitFor(() -> true);
        Intent talk = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals(AppState.getClient().getContactList().findChannel("crew").getId(), talk.getStringExtra("com.seldezo.id"));
        assertTrue(page.get().isFinishing());
    }
}
