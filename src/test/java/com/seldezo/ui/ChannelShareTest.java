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
import org.robolectric.shadows.ShadowDialog;

import app.core2.AppState;
import com.ibnux.banten.R;
import com.seldezo.ui.widget.LabeledModeControlledEditText;
import stubs.server.StandIns;

/**
 * A channel's share link: with no Drive app, the channel profile's own chooser lists the apps that
 * take a shared text, and the one picked is started with the channel's name and link.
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
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notes, filter);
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
}
