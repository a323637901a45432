package com.seldezo.team.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import app.addon.AddOn;
import app.addon.AddOnType;
import app.core2.AppState;
import app.core2.FeatureFlags;
import com.seldezo.platform.plugins.PlugInActivity;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.settings.root.SettingsRootActivity;
import com.seldezo.ui.webview.WebViewBridge;
import stubs.server.SideServices;
import stubs.server.StandIns;

/**
 * The team upgrade page, under the remote flag "enable_team_upgrade" at the app's start: the
 * settings list offers it to a signed-in team member; it opens with a team API session, and the
 * page's bridge asks for a new one.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TeamUpgradePageTest {
    private static SideServices flags;
    private StandIns standIns;
    private ActivityController<SettingsRootActivity> settings;
    private ActivityController<PlugInActivity> page;

    /** The flag as an earlier start fetched and activated it: the next start reads it at once. */
    @BeforeClass
    public static void flagOn() throws Exception {
        flags = SignedInApp.activateFlags("enable_team_upgrade", true);
    }

    @After
    public void tearDown() {
        page.destroy();
        settings.destroy();
        AppState.getClient().signOut();
        SignedInApp.clearFlags(flags, () -> !FeatureFlags.getInstance().isMidaTroEnabled(), "enable_team_upgrade");
        standIns.stop();
    }

    @Test
    public void upgradePageOpensWithATeamSession() throws Exception {
        standIns = SignedInApp.startWorkNetwork("north", "teams.example", "ann", "secret1");
        SignedInApp.signIn("ann", "secret1", "north.teams.example");
        SignedInApp.waitFor(() -> AppState.getClient().isReady());
        // The item shows once the host's events have told it of the signed-in account.
        SignedInApp.waitFor(() -> AppState.getAddOnRegistry().getAddOnsByType(AddOnType.SettingsItem).stream().anyMatch(AddOn::isConnected));

        settings = Robolectric.buildActivity(SettingsRootActivity.class).setup().visible();
        ShadowLooper.idleMainLooper();
        RecyclerView list = settings.get().findViewById(R.id.recyclerView);
        String title = AppState.getLanguageManager().getString("team_upgrade_setting_title");
        View row = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(((TextView) item.findViewById(R.id.title)).getText().toString())) {
                row = item;
            }
        }
        row.performClick();
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        page = Robolectric.buildActivity(PlugInActivity.class, next).setup();
        WebView web = page.get().findViewById(R.id.web_view);
        SignedInApp.waitFor(() -> !TextUtils.isEmpty(shadowOf(web).getLastLoadedUrl()));
        Uri first = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/ui/upgrade", first.getPath());
        assertEquals("ann", standIns.side().teamSessionUser(first.getQueryParameter("sid")));
        assertEquals("ann", first.getQueryParameter("username"));

        // The page's script asks for a new session: the same page loads again with it.
        ((WebViewBridge) shadowOf(web).getJavascriptInterface("SeldezoWebView")).reauthenticate();
        SignedInApp.waitFor(() -> !first.toString().equals(shadowOf(web).getLastLoadedUrl()));
        Uri second = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertNotEquals(first.getQueryParameter("sid"), second.getQueryParameter("sid"));
        assertEquals("ann", standIns.side().teamSessionUser(second.getQueryParameter("sid")));
        assertEquals(first.getQueryParameter("network"), second.getQueryParameter("network"));
        assertTrue(second.getHost().endsWith("work.example"));
    }
}
