package com.seldezo.client.dynamiclinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.chat.SessionManager;
import app.core2.AppState;
import app.dynamiclinks.PackageLinkProvider;
import com.seldezo.ui.ProxyActivity;
import com.seldezo.ui.SignedInApp;
import stubs.server.StandIns;

/**
 * Invitation links, opened through the manifest's link filters: a user's, as the app makes it for
 * him (without Google Play services the long link), whose deep link adds him as a contact on the
 * server and in the list; the app's own link form, which also names channels to add.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationLinkTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void invitationLinkAddsTheInviter() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        String[] made = new String[1];
        new DynamicLinkHandler(new PackageLinkProvider(AppState.getContext().getPackageName()))
                .createInviteLink("bob", DynamicLinkTarget.USER, link -> made[0] = link, null);
        SignedInApp.waitFor(() -> made[0] != null);
        String deepLink = Uri.parse(made[0]).getQueryParameter("link");
        assertTrue(deepLink, deepLink.contains("user-invite=bob"));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(AppState.getContext().getPackageName());
        ResolveInfo target = AppState.getContext().getPackageManager().resolveActivity(view, 0);
        assertEquals(ProxyActivity.class.getName(), target.activityInfo.name);
        Robolectric.buildActivity(ProxyActivity.class, view).setup();
        SignedInApp.waitFor(() -> client.getContactList().findUser("bob") != null
                && standIns.lt().contacts("alice").contains("bob"));
    }

    /** A channel's invitation, as the channel's add-users screen sends it, links to the channel's share link. */
    @Test
    public void channelInvitationLinksToTheChannel() throws Exception {
        standIns = SignedInApp.start(SignedInApp.ownHttps("alice", "secret1", "bob", "secret2").channel("hikers", "bob", false, "bob"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        SignedInApp.connectChannel(client, "hikers");
        String[] made = new String[1];
        new DynamicLinkHandler(new PackageLinkProvider(AppState.getContext().getPackageName())).createInviteLink(
                "alice", DynamicLinkTarget.CHANNEL, link -> made[0] = link, client.getContactList().findChannel("hikers").getStore());
        SignedInApp.waitFor(() -> made[0] != null);
        String deepLink = Uri.parse(made[0]).getQueryParameter("link");
        assertTrue(deepLink, deepLink.startsWith("https://share.example/k/"));
    }

    /** The app's own invitation link, from another app: the inviter and the channels it lists are added. */
    @Test
    public void appLinkAddsTheInviterAndHisChannels() throws Exception {
        StandIns.Config c = new StandIns.Config();
        c.account("alice", "secret1").account("bob", "secret2").channel("hikers", "bob", false, "bob");
        c.httpsPort = 0;
        SignedInApp.awaitClient();
        standIns = StandIns.start(c);
        app.chat.NetworkConfig.setServers(null);
        SignedInApp.useServer(standIns);
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("seldezo://bob?accept=1&channels=hikers"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(AppState.getContext().getPackageName());
        ResolveInfo target = AppState.getContext().getPackageManager().resolveActivity(view, 0);
        assertEquals(ProxyActivity.class.getName(), target.activityInfo.name);
        Robolectric.buildActivity(ProxyActivity.class, view).setup();
        SignedInApp.waitFor(() -> client.getContactList().findUser("bob") != null
                && client.getContactList().findChannel("hikers") != null
                && client.getContactList().findChannel("hikers").getStatus() == 2);
    }
}
