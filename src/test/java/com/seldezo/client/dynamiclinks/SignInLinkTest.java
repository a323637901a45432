package com.seldezo.client.dynamiclinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import app.chat.SessionManager;
import app.core2.AppState;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.ProxyActivity;
import com.seldezo.ui.SignedInApp;
import stubs.server.StandIns;

/**
 * A network's sign-in link opened from another app, no account signed in: the main screen that
 * the link opens (DeepLinkHandler.routeSignIn) fetches the code's credentials and signs its
 * account in; a bad code shows the failure.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInLinkTest {
    @Test
    public void linkSignsItsAccountIn() throws Exception {
        StandIns.Config c = SignedInApp.ownHttps("alice", "secret-a");
        c.asoCodes.put("c0de", "alice");
        c.network = "acmelink";
        StandIns standIns = SignedInApp.start(c);
        ActivityController<MainActivity> main = null;
        try {
            SignedInApp.waitFor(AppState::isReady);
            SessionManager client = AppState.getClient();
            // The app's own link form with a bad code.
            main = Robolectric.buildActivity(MainActivity.class, opened("seldezo://acmelink?aso=bad")).setup();
            SignedInApp.waitFor(() -> SignedInApp.toastText() != null);
            assertTrue(List.of(text("qr_capture_failed_signin"), text("qr_capture_invalid_signin")).contains(SignedInApp.toastText()));
            assertFalse(client.isSignedIn());

            // The https form with a good one.
            main.newIntent(opened("https://acmelink.work.example/app/aso/c0de"));
            SignedInApp.waitFor(client::isSignedIn);
            assertEquals("alice", client.getCurrentUser().getDisplayName());
            assertEquals("acmelink.work.example", client.getAccountStore().getActiveAccount().getCustomStatus());
        } finally {
            if (main != null) {
                main.pause().stop().destroy();
            }
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    /** The link through the manifest's filter to ProxyActivity; returns the main screen it opens. */
    private static Intent opened(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(AppState.getContext().getPackageName());
        assertEquals(ProxyActivity.class.getName(),
                AppState.getContext().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, view).setup().get();
        Intent next = shadowOf(proxy).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(String key) {
        return AppState.getLanguageManager().getString(key);
    }
}
