package com.seldezo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import accounts.Account2;
import app.chat.SessionManager;
import app.core2.AppState;
import com.seldezo.ui.SignedInApp;
import stubs.server.StandIns;

/**
 * The device's managed configuration (MDM), which MdmConfigManager reads from the app's start on:
 * a user name, password and work network given through the management's change broadcast sign
 * that account in on the network, kept as the managed one; the configuration removed removes it.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA: the network's config comes over HTTPS.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MdmConfigTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void managedAccountSignsInAndGoesWithTheConfiguration() throws Exception {
        standIns = SignedInApp.startWorkNetwork("acme", "acme.workhost.example", "ann", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        RestrictionsManager restrictions = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle managed = new Bundle();
        managed.putString("username", "ann");
        managed.putString("password", "secret1");
        managed.putString("network", "acme");
        shadowOf(restrictions).setApplicationRestrictions(managed);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));

        SessionManager client = AppState.getClient();
        SignedInApp.waitFor(() -> client.isSignedIn() && client.getCurrentUser().isReady());
        Account2 account = client.getAccountStore().getActiveAccount();
        assertEquals("ann", account.getDisplayName());
        assertEquals("acme.workhost.example", account.getCustomStatus());
        assertTrue(account.isReady());
        assertTrue(client.isMeshAccount());

        shadowOf(restrictions).setApplicationRestrictions(new Bundle());
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        SignedInApp.waitFor(() -> !client.getAccountStore().contains(account));
        assertFalse(client.getAccountStore().getActiveAccount().isLoggedIn());
    }
}
