package com.seldezo.client.dynamiclinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import app.chat.SessionManager;
import app.channel.Channel2;
import app.core2.AppState;
import com.ibnux.banten.R;
import com.seldezo.ui.ProfileActivity;
import com.seldezo.ui.ProxyActivity;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.widget.LabeledModeControlledEditText;
import stubs.server.StandIns;

/**
 * A channel's share link: the channel profile builds it (the dynamic link service is out of reach
 * without Google Play services, so the long link is shared), and the deep link it carries, opened
 * through the manifest's link filter, connects the channel again.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChannelLinkTest {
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
    public void sharedLinkConnectsTheChannel() throws Exception {
        // The link services' URLs name no port: 443 of this run's own loopback address.
        standIns = SignedInApp.start(SignedInApp.ownHttps("alice", "secret1", "bob", "secret2").channel("hikers", "bob", false, "bob"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        SignedInApp.connectChannel(client, "hikers");

        Intent channel = new Intent(AppState.getContext(), ProfileActivity.class)
                .putExtra("type", "CONTACT").putExtra("contact_name", "hikers").putExtra("contact_type", 1);
        profileScreen = Robolectric.buildActivity(ProfileActivity.class, channel).setup();
        ProfileActivity profile = profileScreen.get();
        // The channel's link text starts the share.
        LabeledModeControlledEditText path = profile.findViewById(R.id.profile_path_edit);
        profile.onSpanClick("", path.getDisplayText());
        SignedInApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        // The chooser's copy row (no share targets here) puts the link on the clipboard.
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int copy = rows.getCount() - 1;
        rows.performItemClick(rows.getAdapter().getView(copy, null, rows), copy, 0);
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        String shared = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        Matcher link = Pattern.compile("https://links\\.example\\S*").matcher(shared);
        assertTrue(shared, link.find());
        String deepLink = Uri.parse(link.group()).getQueryParameter("link");
        assertTrue(deepLink, deepLink.startsWith("https://share.example/k/"));

        Channel2 hikers = client.getContactList().findChannel("hikers");
        client.disconnectChannel(hikers, false);
        SignedInApp.waitFor(() -> hikers.getStatus() != 2);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(profile.getPackageName());
        ResolveInfo target = profile.getPackageManager().resolveActivity(view, 0);
        assertEquals(ProxyActivity.class.getName(), target.activityInfo.name);
        Robolectric.buildActivity(ProxyActivity.class, view).setup();
        SignedInApp.waitFor(() -> client.getContactList().findChannel("hikers").getStatus() == 2);
    }
}
