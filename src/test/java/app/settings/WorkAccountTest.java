package app.settings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.SessionManager;
import app.core2.AppState;
import com.seldezo.ui.MeshUserProfileActivity;
import com.seldezo.ui.ProfileActivity;
import com.seldezo.ui.SignedInApp;
import stubs.server.StandIns;

/**
 * The settings' profile row: a public account opens its profile screen, a work (mesh) account the
 * mesh profile, as the screens read the work-account flag (SessionManager.isSignedIn2).
 */
@RunWith(RobolectricTestRunner.class)
public class WorkAccountTest {
    @Test
    public void profileRowOpensTheMeshProfileOnlyForAWorkAccount() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        try {
            SignedInApp.waitFor(AppState::isReady);
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            assertEquals(ProfileActivity.class.getName(), new SettingsMenu().getProfileIntent().getComponent().getClassName());
            client.signOut();
            SignedInApp.signIn("bob", "secret-b", "standin.workhost.example");
            assertEquals(MeshUserProfileActivity.class.getName(), new SettingsMenu().getProfileIntent().getComponent().getClassName());
        } finally {
            AppState.getClient().signOut();
            standIns.stop();
        }
    }
}
