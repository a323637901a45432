package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.core2.AppState;
import com.ibnux.banten.R;
import com.seldezo.ui.widget.LabeledModeControlledEditText;
import stubs.server.StandIns;

/**
 * A channel's share link: with no Drive app, the channel profile's own chooser lists the apps that
 * take a shared text, and the one picked is started with the channel's name and link; with the
 * Drive app, the system chooser shares them (its answer to request 44).
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChannelShareTest {
    private StandIns standIns;
    private ActivityController<ProfileActivity> profileScreen;

    @After
    public void tearDown() {
        if (profileScreen != null) {
            profileScreen.destroy();
        }
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void pickedAppGetsTheChannelLink() throws Exception {
        // An app that takes shared text.
        ComponentName notes = install("org.example.notes", "org.example.notes.Share", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT);
        shareChannelLink();
        SignedInApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        // The app's row, then the copy row.
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, rows.getCount());
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);

        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(notes, shared.getComponent());
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("hikers") && text.contains("https://links.example"));
    }

    @Test
    public void driveAppGetsTheSystemChooser() throws Exception {
        install("com.google.android.apps.docs", "com.google.android.apps.docs.Launcher", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        ProfileActivity profile = shareChannelLink();

        SignedInApp.waitFor(() -> shadowOf(profile).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(44, chooser.requestCode);
        String text = chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("hikers") && text.contains("https://links.example"));
    }

    /** Installs an app whose activity takes the action in the category. */
    private static ComponentName install(String pkg, String activity, String action, String category) throws Exception {
        ComponentName app = new ComponentName(pkg, activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (Intent.ACTION_SEND.equals(action)) {
            filter.addDataType("text/plain");
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
        return app;
    }

    /** Alice, a member of bob's channel, opens its profile and taps its link text to share it. */
    private ProfileActivity shareChannelLink() throws Exception {
        // The link services' URLs name no port: 443 of this run's own loopback address.
        standIns = SignedInApp.start(SignedInApp.ownHttps("alice", "secret1", "bob", "secret2").channel("hikers", "bob", false, "bob"));
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.connectChannel(SignedInApp.signIn("alice", "secret1"), "hikers");

        Intent channel = new Intent(AppState.getContext(), ProfileActivity.class)
                .putExtra("type", "CONTACT").putExtra("contact_name", "hikers").putExtra("contact_type", 1);
        profileScreen = Robolectric.buildActivity(ProfileActivity.class, channel).setup();
        ProfileActivity profile = profileScreen.get();
        LabeledModeControlledEditText path = profile.findViewById(R.id.profile_path_edit);
        profile.onSpanClick("", path.getDisplayText());
        return profile;
    }
}
